/*
 * Formatter that returns the character count of the attribute value as a string; a null or empty
 * value gives "0".
 */
package IxriRo;

public class LengthFormatter extends BaseFormatter
        implements Formatter {
    @Override
    public String getInfo() {
        return "<rsb:info title='[rss:attr | getlength()]' desc='Returns the number of characters in the attribute value.'>" +
                "<ns prefix=String " +
                "        name=http://www.vendor.example/formatters/string " +
                "/>" +
                "<output desc='The number of characters.'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String param, String[] args) throws CodedException {
        if (StringUtils.isNullOrEmpty(param))
            return StringUtils.fromInt(0);
        // String.length counts UTF-16 units, so a character outside the Basic Multilingual Plane
        // adds 2.
        return StringUtils.fromInt(param.length());
    }
}
