/*
 * Formatter that turns an attribute value into a CSV-escaped, single-line string; getInfo returns
 * the markup that describes its usage and output.
 */
package IxriRo;

public class CsvEscapeFormatter extends BaseFormatter implements Formatter {
    @Override
    public java.lang.String getInfo() {
        return "<rsb:info title='[rss:attr | csvescape()]' desc='Converts the attribute value to a CSV-escaped, single-line string.'>"
                + "<ns prefix=String         name=http://www.formatters.example/formatters/string />" + "<output desc='A CSV-escaped version of the attribute value.'/>"
                + "</rsb:info>";
    }

    /**
     * The parameters are ignored; all of the escaping is done by Utils.csvEscape on the raw value.
     */
    @Override
    public java.lang.String format(java.lang.String value, java.lang.String[] parameters) throws CodedException {
        return Utils.csvEscape(value);
    }
}
