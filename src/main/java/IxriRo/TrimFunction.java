/*
 * Formats an attribute value by removing only its leading white space through
 * FormatterUtils.trimLeading, and describes itself with an info string that includes its formatter
 * name.
 */
package IxriRo;

public class TrimFunction extends BaseFormatter implements Formatter {

  @Override
  public String getInfo() {
    return "<rsb:info title='[rss:attr | " + StringUtils.getFormatterName(this) + "()]'"
        + " desc='Trims leading white space from an attribute.'>"
        + "<ns prefix=String"
        + "         name=http://www.formatters.example/formatters/string />"
        + "<output desc='The trimmed string.'/></rsb:info>";
  }


  @Override
  public String format(String value, String[] attrs) throws CodedException {
    return FormatterUtils.trimLeading(value);
  }
}
