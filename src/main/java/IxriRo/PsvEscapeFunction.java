/*
 * A formatter that returns the attribute value passed through StringUtils.psvEscape and ignores
 * any formatter parameters; getInfo supplies its descriptor markup.
 */
package IxriRo;

public class PsvEscapeFunction extends BaseFormatter implements Formatter {

  @Override
  public String getInfo() {
    return "<rsb:info title='[rss:attr | psvescape()]' desc='Converts the attribute value to a PSV-escaped, single-line string.'>"
        + "<ns prefix=String         name=http://www.vendor.example/formatters/string />"
        + "<output desc='A PSV-escaped version of the attribute value.'/></rsb:info>";
  }

  @Override
  public String format(String aValue, String[] theFormatterParams) throws CodedException {
    return StringUtils.psvEscape(aValue);
  }
}
