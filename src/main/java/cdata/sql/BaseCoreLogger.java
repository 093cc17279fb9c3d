/*
 * Base for loggers that filter by verbosity and module and leave output to subclasses, which
 * supply isReady and writeMessage and may override writeHeader. setModules turns a module spec
 * into the enabledModules map, which isEnabled consults after verbosity and readiness. The log
 * overloads build text from header, decorated module and message; byte dumps and
 * non-DriverException errors are turned into text and sent back through the message overload.
 * Exceptions raised while formatting or writing are swallowed.
 */
package cdata.sql;

import IxriRo.LogModuleList;
import IxriRo.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseCoreLogger implements ILogger {
   /**
    * Sentinel connection id; while the logger holds it, decorateModule attaches no id.
    */
   public static final String NO_CONNECTION_ID = "NO_ID";
   protected static final char[] HEX_DIGITS;
   protected static final int DUMP_CHUNK_SIZE = 4096;
   /**
    * Highest level that passes isEnabled; any larger level is dropped.
    */
   public int verbosity;
   /**
    * Maps normalized module key to original name; null or empty lets every module through
    * isEnabled.
    */
   public HashMap<String, String> enabledModules;
   protected final String connectionId;
   /**
    * When non-empty, replaces LogModuleList's defaults as the list that DEFAULT and prefix names
    * resolve against.
    */
   protected String[] defaultModules = null;

   public BaseCoreLogger(String connectionId) {
      this.connectionId = connectionId;
   }

   // Entries are separated by ';'. A leading '-' excludes a module, a leading '+' (or none) includes it,
   // and DEFAULT includes every known module.
   public void setModules(String modules) {
      boolean useDefaults = false;
      String[] entries = Utils.split(modules, true, ';');
      ArrayList included = new ArrayList();
      ArrayList excluded = new ArrayList();

      for(int i = 0; i < entries.length; ++i) {
         String entry = entries[i].trim();
         if (entry.startsWith("-")) {
            String name = entry.substring(1);
            if (name.length() > 0) {
               excluded.add(name);
            }
         } else {
            if (entry.startsWith("+")) {
               entry = entry.substring(1);
            }

            // Checked after stripping '+', so "+DEFAULT" also selects every known module.
            if (Utils.equalsIgnoreCase(entry, "DEFAULT")) {
               useDefaults = true;
            } else if (entry.length() > 0) {
               included.add(entry);
            }
         }
      }

      // Only exclusions given: start from the full list of known modules.
      if (included.size() == 0 && excluded.size() > 0) {
         // For example "-Foo" alone yields all known modules minus those matching Foo.
         useDefaults = true;
      }

      String[] known = this.defaultModules != null && this.defaultModules.length > 0 ? this.defaultModules : LogModuleList.getDefaultModules();
      if (useDefaults) {
         for(int i = 0; i < known.length; ++i) {
            included.add(known[i]);
         }
      } else {
         ArrayList resolvedIncluded = new ArrayList();

         for(int i = 0; i < included.size(); ++i) {
            // One name may expand to several known modules, or to none.
            String[] matches = resolveModules((String)included.get(i), known);

            for(int j = 0; j < matches.length; ++j) {
               resolvedIncluded.add(matches[j]);
            }
         }

         included = resolvedIncluded;
      }

      ArrayList resolvedExcluded = new ArrayList();

      for(int i = 0; i < excluded.size(); ++i) {
         String[] matches = resolveModules((String)excluded.get(i), known);

         for(int j = 0; j < matches.length; ++j) {
            resolvedExcluded.add(matches[j]);
         }
      }

      ArrayList remaining = new ArrayList();

      for(int i = 0; i < included.size(); ++i) {
         boolean isExcluded = false;

         for(int j = 0; j < resolvedExcluded.size(); ++j) {
            // Exclusions win over inclusions whatever order they were listed in.
            if (Utils.equalsIgnoreCase((String)included.get(i), (String)resolvedExcluded.get(j))) {
               isExcluded = true;
               break;
            }
         }

         if (!isExcluded) {
            remaining.add((String)included.get(i));
         }
      }

      // A fresh map replaces the old one; if everything was excluded it stays empty, which
      // isEnabled treats as allowing all modules.
      this.enabledModules = new HashMap();

      for(int i = 0; i < remaining.size(); ++i) {
         // Keys pass through Utils.normalizeKey, so lookupName must give the same normalized form
         // for isEnabled to match.
         this.enabledModules.put(Utils.normalizeKey((String)remaining.get(i)), (String)remaining.get(i));
      }

   }

   private static String[] resolveModules(String name, String[] known) {
      if (Utils.isNullOrEmpty(name)) {
         return new String[0];
      } else if (name.indexOf(".") != -1) {
         return new String[]{name};
      } else {
         ArrayList matches = new ArrayList();

         for(int i = 0; i < known.length; ++i) {
            if (Utils.startsWith(known[i], name, true)) {
               matches.add(known[i]);
            }
         }

         return (String[])matches.toArray(new String[0]);
      }
   }

   @Override
   public int getVerbosity() {
      return this.verbosity;
   }

   @Override
   public boolean isEnabled(int level, ILogModule module) {
      // The module filter is reached only for levels within verbosity on a ready logger; a null
      // module skips it.
      if (level > this.verbosity) {
         return false;
      } else if (!this.isReady()) {
         return false;
      } else if (module == null) {
         return true;
      } else {
         boolean enabled = false;
         if (this.enabledModules != null && this.enabledModules.size() != 0) {
            enabled = this.enabledModules.containsKey(module.lookupName());
         } else {
            enabled = true;
         }

         return enabled;
      }
   }

   @Override
   public void log(int level, ILogModule module, String message, Object... args) {
      if (this.isEnabled(level, module)) {
         try {
            boolean hasModule = module != null;
            boolean hasArgs = args != null && args.length > 0;
            StringBuilder builder = new StringBuilder();
            // Layout is header, decorated module text, then message; Utils.format is applied only
            // when arguments exist, so an argless message is appended unchanged.
            this.writeHeader(builder);
            if (hasModule) {
               this.decorateModule(module).build(builder);
            }

            if (hasArgs) {
               builder.append(Utils.format(message, true, args));
            } else {
               builder.append(message);
            }

            this.writeMessage(level, builder.toString());
         } catch (Exception e) {
         }

      }
   }

   @Override
   public void log(int level, ILogModule module, byte[] data, int start, int end) {
      if (this.isEnabled(level, module)) {
         try {
            StringBuilder builder = new StringBuilder();
            this.writeHeader(builder);
            builder.append("\r\n");
            // Marks that the " (Continued)" suffix has not yet been added; it is added once, after
            // the first chunk.
            int firstChunk = 1;

            int count;
            int index = start;
            while(index < end) {
               // The inner loop emits up to 4096 bytes as hex pairs with a line break after every
               // 16th; count restarts per chunk, so 5000 bytes give chunks of 4096 and 904.
               for(count = 1; index < end && count <= 4096; ++count) {
                  byte value = data[index];
                  // Masking after the shift undoes sign extension: byte -1 gives (-1 >> 4) & 15 =
                  // 15 and -1 & 15 = 15, printed "FF".
                  builder.append(HEX_DIGITS[value >> 4 & 15]);
                  builder.append(HEX_DIGITS[value & 15]);
                  builder.append(" ");
                  if (count % 16 == 0) {
                     builder.append("\r\n");
                  }

                  ++index;
               }

               // Each chunk goes out as its own message via the string overload, which re-checks
               // isEnabled and adds header and module again.
               this.log(level, module, builder.toString());
               builder.setLength(0);
               builder.append("\r\n");
               if (firstChunk != 0 && module != null) {
                  module = module.withCode(module.code() + " (Continued)");
               }

               firstChunk = 0;
            }

         } catch (Exception e) {
         }
      }
   }

   @Override
   public void log(int level, ILogModule module, Throwable error) {
      // Level 0 skips this check, though a non-DriverException error's text still passes isEnabled
      // in the string overload.
      if (level == 0 || this.isEnabled(level, module)) {
         if (error == null) {
            return;
         }

         // DriverException formats itself against this logger.
         if (error instanceof DriverException) {
            ((DriverException)error).log(this, module);
         } else {
            try {
               String className = error.getClass().getName();
               // Text is the error message, class name and innermost cause's stack trace, each on
               // its own line.
               this.log(level, module, Utils.getMessage(error) + "\r\n" + className + "\r\n" + this.describeRootCause(error));
            } catch (Exception e) {
            }

         }
      }
   }

   public ILogModule decorateModule(ILogModule module) {
      // An id already on the module is kept.
      if (module.connId() == null && !this.connectionId.equals("NO_ID")) {
         module = module.withConnId(this.connectionId);
      }

      return module;
   }

   public abstract boolean isReady();

   public abstract void writeMessage(int level, String message);

   public void writeHeader(StringBuilder builder) {
   }

   protected String describeRootCause(Throwable error) {
      Throwable cause;
      // The empty body is intended: the update clause walks getCause to the innermost throwable.
      for(cause = error; cause.getCause() != null; cause = cause.getCause()) {
      }

      return Utils.getStackTrace(cause);
   }

   static {
      HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
   }
}
