package IxriRo;

/**
 * Helpers of the script formatters.
 */
public class FormatterUtils {
  public static String getName(Object formatter) {
    return StringUtils.getFormatterName(formatter);
  }

  /** The value without its leading white space; null stays null. */
  public static String trimLeading(String value) {
    if (value == null) return null;
    int i = 0;
    while (i < value.length() && Character.isWhitespace(value.charAt(i))) i++;
    return value.substring(i);
  }
}
