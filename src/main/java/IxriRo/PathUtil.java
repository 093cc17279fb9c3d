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
}
