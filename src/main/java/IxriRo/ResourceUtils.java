package IxriRo;

import java.io.File;

/** Server options and resource paths of the script engine. */
class ResourceUtils {
  /** Whether a server option is on: the JVM system property of that name is "true". */
  public static boolean isEnabled(String option, Object request) {
    return Boolean.parseBoolean(System.getProperty(option, "false"));
  }

  /** A file name with the separators of this system. */
  public static String toPath(String fileName) {
    return fileName == null ? null : new File(fileName.replace('\\', '/').replace('/', File.separatorChar)).getPath();
  }
}
