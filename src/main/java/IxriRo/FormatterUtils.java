package IxriRo;

/**
 * Helpers of the script formatters.
 */
public class FormatterUtils {
  /** The value without its leading white space; null stays null. */
  public static String trimLeading(String value) {
    if (value == null) return null;
    int i = 0;
    while (i < value.length() && Character.isWhitespace(value.charAt(i))) i++;
    return value.substring(i);
  }
}
