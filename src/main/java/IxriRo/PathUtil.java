package IxriRo;

import java.io.File;

/**
 * Path helpers of the file layers.
 */
public class PathUtil {
  private PathUtil() {
  }

  /** The folder joined with the name by the platform's separator; an empty folder gives the name. */
  public static String combine(String folder, String name) {
    if (StringUtils.isNullOrEmpty(folder)) {
      return name;
    }
    return new File(folder, name).getPath();
  }

  /** The system temporary folder, ending with a separator. */
  public static String getTempDirectory() {
    String tmp = System.getProperty("java.io.tmpdir");
    return tmp.endsWith(File.separator) ? tmp : tmp + File.separator;
  }

  /**
   * Splits a '/' path in two. fromStart: the first part without the leading '/' (a container, a
   * root folder) and the rest; else the parent path as written and the last name.
   */
  public static void split(String path, ByteTextBuffer first, ByteTextBuffer rest, boolean fromStart) {
    String p = path == null ? "" : path;
    if (fromStart) {
      while (p.startsWith("/")) {
        p = p.substring(1);
      }
    }
    int at = fromStart ? p.indexOf('/') : p.lastIndexOf('/');
    first.setValue(at < 0 ? (fromStart ? p : "") : p.substring(0, at));
    rest.setValue(at < 0 ? (fromStart ? "" : p) : p.substring(at + 1));
  }
}
