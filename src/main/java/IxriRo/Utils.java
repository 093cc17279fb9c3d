package IxriRo;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * StringUtils under another name; only the members no other name offers are written here.
 */
public class Utils extends StringUtils {
  protected Utils() {
  }

  public static String getName(Object o) {
    return className(o);
  }

  public static <K> java.util.Enumeration<K> keys(java.util.HashMap<K, ?> map) {
    return java.util.Collections.enumeration(map.keySet());
  }

  /** The directory part of a path, as java.io.File sees it ("" when there is none). */
  public static String getDirectoryName(String path) {
    String parent = new java.io.File(path).getParent();
    return parent == null ? "" : parent;
  }

  public static String getStackTrace(Throwable e) {
    StringWriter sw = new StringWriter();
    e.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  /** A CSV field: quoted, with quotes doubled, when it holds a comma, quote or line break. */
  public static String csvEscape(String s) {
    return quoteField(s, ',');
  }
}
