package IxriRo;

/**
 * StringUtils under another name.
 */
public class CoreUtil extends StringUtils {
  protected CoreUtil() {
  }
}
