/*
 * Finds the per-user application data directory for the running OS and expands a leading %APPDATA%
 * or %PROGRAMFILES% placeholder into a real directory. The placeholder-to-directory list is built
 * once under a static lock, on the first resolvePath call with a non-empty name, from environment
 * and user.home lookups.
 */
package IxriRo;

import java.io.File;
import java.util.ArrayList;

public class AppDataPaths {
   private static Object LOCK = new Object();
   private static ArrayList<RootMapping> rootMappings;

   /**
    * Windows uses the AppData environment variable, which may be null. Mac and Unix build on
    * user.home, and a null or unrecognised OS name falls back to the Mac-style path.
    */
   public static String getAppDataDirectory() {
      String os = StringUtils.getOsName();
      if (os != null) {
         if (os.equals("Windows")) {
            return getEnvOrDefault("AppData", (String)null);
         }

         if (os.equals("Mac")) {
            return StringUtils.getProperty("user.home", "") + "/Library/Application Support";
         }

         if (os.equals("Unix")) {
            return StringUtils.getProperty("user.home", "") + "/.config";
         }
      }

      return StringUtils.getProperty("user.home", "") + "/Library/Application Support";
   }

   // Replaces a leading %APPDATA% or %PROGRAMFILES% placeholder with the actual directory
   public static String resolvePath(String fileName) {
      if (StringUtils.isNullOrEmpty(fileName)) {
         return fileName;
      } else {
         synchronized(LOCK) {
            if (rootMappings == null) {
               rootMappings = new ArrayList();
               rootMappings.add(new RootMapping("%APPDATA%", getAppDataDirectory()));
               rootMappings.add(new RootMapping("%PROGRAMFILES%", getProgramFilesDirectory()));
            }
         }

         String fixedName = StringUtils.normalizePath(fileName);
         String fileNameUpper = fixedName.toUpperCase();

         for(RootMapping mapping : rootMappings) {
            // Prefixes are upper-case, so matching ignores case, while the remainder is cut from
            // the original-case name. Example: a remainder of /foo with directory D:\data\ yields
            // D:\data, the separator, then foo.
            if (fileNameUpper.startsWith(mapping.prefix)) {
               String dir = fixedName.substring(mapping.prefix.length());
               if (dir.length() > 0) {
                  // A prefix not followed by a separator, such as %APPDATA%x, is not treated as a
                  // placeholder, and the name comes back unchanged.
                  if (dir.charAt(0) != '/' && dir.charAt(0) != '\\') {
                     return fixedName;
                  }

                  dir = dir.substring(1);
               }

               String adj = mapping.directory;
               // With no directory known, the remainder is returned as a relative path.
               if (StringUtils.isNullOrEmpty(adj)) {
                  return dir;
               }

               return trimTrailingSeparator(adj) + File.separator + dir;
            }
         }

         return fixedName;
      }
   }

   private static String getProgramFilesDirectory() {
      return getEnvOrDefault("PROGRAMFILES", (String)null);
   }

   private static String trimTrailingSeparator(String dir) {
      if (!dir.endsWith("/") && !dir.endsWith("\\")) {
         return dir;
      } else {
         dir = dir.substring(0, dir.length() - 1);
         return dir;
      }
   }

   private static String getEnvOrDefault(String name, String def) {
      String tempDir;
      try {
         // getenv returns null for an unset variable, so the default applies only when the lookup
         // throws.
         tempDir = System.getenv(name);
      } catch (Exception e) {
         tempDir = def;
      }

      return tempDir;
   }
}
