/*
 * Formatter that hands its input back unchanged, leaving a null as null; getInfo supplies the
 * descriptive markup.
 */
package IxriRo;

public class AllowNullFunction extends BaseFormatter implements Formatter {
  @Override
  public String getInfo()
  {
    return "<rsb:info title='[rss:attr | allownull()]' " +
    "desc='Returns NULL if the attribute does not exist or the value if it does.'>" +
    "<ns prefix=String         " +
    		"name=http://www.formatters.example/formatters/string />" +
    "<output desc='Returns NULL if the attribute does not exist or the value if it does.'/>" +
    "</rsb:info>";
  }

  /**
   * The args array is never read; both branches return obj itself.
   */
  @Override
  public String format(String obj, String[] args) throws CodedException {
     if (obj == null)
	return null;
     return obj;
  }
}
