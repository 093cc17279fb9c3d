/*
 * Resolves extension names through the session's `ExtensionRegistry` into new instances of
 * operations, formatters and compiled scripts, or into reflected `Method`s. The typed `load*`
 * methods call `lookupExtension`, cast its result, and throw a `CodedException` when nothing is
 * found. Found methods are stored in a static cache shared by every loader. Errors are logged only
 * when a logger was supplied.
 */
package IxriRo;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Hashtable;

public class ExtensionLoader {
  /**
   * Category codes passed to `ExtensionRegistry.findExtension` to pick which kind of extension a
   * name refers to.
   */
  public static final int TYPE_OPERATION = 1;
  public static final int TYPE_FORMATTER = 2;
  public static final int TYPE_ITEM_FORMATTER = 3;
  public static final int TYPE_FEED_FORMATTER = 4;
  public static final int TYPE_SCRIPT = 5;
  public static final String FORMATTER_PREFIX = "rssbus.formatters.";
  public static final String ITEM_FORMATTER_PREFIX = "rssbus.itemformatters.";
  public static final String FEED_FORMATTER_PREFIX = "rssbus.feedformatters.";
  private static final Object LOCK = new Object();
  /**
   * Maps a key of class, name and argument types to the resolved `Method`. Compound check-and-read
   * steps are guarded by `LOCK`.
   */
  private static final Hashtable functionCache = new Hashtable();
  private ExtensionErrorLogger logger;

  public static Object instantiate(Class cls) throws InstantiationException, IllegalAccessException {
    return cls.newInstance();
  }

  public ExtensionLoader() {
    // nothing to log to
  }

  /**
   * Only the logger is kept; the file name and the new-log flag are not stored.
   */
  public ExtensionLoader(String logFilename, boolean isNewLog, ExtensionErrorLogger logger) {
    this.logger = logger;
  }

  /**
   * Initialises the class through this class's own loader. An unknown name is logged when a logger
   * exists and gives null instead of an exception.
   */
  Class loadClass(String className) {
    try {
      return Class.forName(className, true, getClass().getClassLoader());
    }
    catch (ClassNotFoundException cnfe) {
      if (logger != null)
        logger.logError("Error while looking up extension class", cnfe);
      return null;
    }
  }

  public FeedFormatter loadFeedFormatter(String name, SessionState ss) throws CodedException {
    Object o = lookupExtension(name, TYPE_FEED_FORMATTER, ss);
    if (o == null)
      throw new CodedException("rsb:load_formatter", "The formatter '" + name + "' could not be found.");

    return (FeedFormatter) o;
  }

  public Formatter loadFormatter(String name, SessionState ss) throws CodedException {
    Object o = lookupExtension(name, TYPE_FORMATTER, ss);
    if (o == null)
      throw new CodedException("rsb:load_formatter", "The formatter '" + name + "' could not be found.");

    return (Formatter) o;
  }

  public ItemFormatter loadItemFormatter(String name, SessionState ss) throws CodedException {
    Object o = lookupExtension(name, TYPE_ITEM_FORMATTER, ss);
    if (o == null)
      throw new CodedException("rsb:load_formatter", "The formatter '" + name + "' could not be found.");

    return (ItemFormatter) o;
  }

  public FeedSource loadOperation(String name, SessionState ss) throws CodedException {
    Object o = lookupExtension(name, TYPE_OPERATION, ss);
    if (o == null)
      throw new CodedException("rsb:load_operation", "The operation '" + name + "' could not be found.");

    return (FeedSource) o;
  }

  /**
   * The name is passed to the registry unchanged, with no name mapping or prefixes. Instantiation
   * failures are logged and rethrown as a `CodedException`.
   */
  public CompiledScript loadCompiledScript(String name, SessionState ss) throws CodedException {
    ExtensionRegistry ec = ss.getExtensionRegistry();
    ExtensionEntry ee = ec.findExtension(name, TYPE_SCRIPT);
    if (ee == null || ee.extensionClass == null)
      throw new CodedException("rsb:load_compiled_script", "The compiled script type '" + name + "' could not be found.");

    try {
      return (CompiledScript) instantiate(ee.extensionClass);
    }
    catch (Exception ie) {
      if (logger != null)
        logger.logError("Error while instantiating compiled script object", ie);
      throw new CodedException("rsb:load_compiled_script", "Unable to instantiate class " + name + ". " + ie.getMessage());
    }
  }

  /**
   * The type is looked up as an operation, and the method is then found on that entry's class.
   */
  public Method loadFunction(String type, String name, String[] argTypes, SessionState ss) throws CodedException {
    ExtensionRegistry ec = ss.getExtensionRegistry();
    ExtensionEntry ee = ec.findExtension(type, TYPE_OPERATION);
    if (ee == null || ee.extensionClass == null)
      throw new CodedException("rsb:load_function", "The function type '" + type + "' could not be found.");

    // The key holds the session's class for the type, the name and the argument types.
    Object key = Arrays.asList(new Object[] {ee.extensionClass, name, argTypes == null ? null : Arrays.asList(argTypes)});
    // The lock covers only the lookup and the later store. Two threads missing together can both
    // call `findMethod`, and the later put replaces the earlier one.
    synchronized(LOCK) {
      if (functionCache.containsKey(key))
        return (Method) functionCache.get(key);
    }

    Method m = ee.findMethod(name, argTypes);
    if (m == null)
      throw new CodedException("rsb:load_function", "The function '" + name + "' could not be found.");

    synchronized(LOCK) {
      functionCache.put(key, m);
    }

    return m;
  }


  Object lookupExtension(String name, int type, SessionState ss) throws CodedException {
    ExtensionRegistry ec = ss.getExtensionRegistry();
    // Unlike the formatter branch, the fallback key is used only for non-formatter types.
    String key = FeedUtils.mapName(name);   // fall back to the given name when there is no mapping
    if (key == null)
      key = name;

    ExtensionEntry ee = null;
    if (ee == null) {
      // Formatters are tried by prefixed lower-case name, then prefixed name as given, then the
      // bare name. For example, formatter "Json" tries "rssbus.formatters.json",
      // "rssbus.formatters.Json", then "Json".
      if ((type == TYPE_FORMATTER || type == TYPE_ITEM_FORMATTER || type == TYPE_FEED_FORMATTER)) {
        String prefix = "";
        if (type == TYPE_FORMATTER)
          prefix = FORMATTER_PREFIX;
        else if (type == TYPE_ITEM_FORMATTER)
          prefix = ITEM_FORMATTER_PREFIX;
        else if (type == TYPE_FEED_FORMATTER)
          prefix = FEED_FORMATTER_PREFIX;

        if (ee == null)
          ee = ec.findExtension(prefix + name.toLowerCase(), type);
        if (ee == null)
          ee = ec.findExtension(prefix + name, type);
        if (ee == null)
          ee = ec.findExtension(name, type);
      }
      else {
        // Other types try "rssbus." plus the key first, then the key alone.
        if (ee == null)
          ee = ec.findExtension("rssbus." + key, type);
        if (ee == null)
          ee = ec.findExtension(key, type);
      }
    }

    try {
      // Returning null rather than throwing lets each `load*` caller produce its own not-found
      // error.
      if (ee == null || ee.extensionClass == null)
        return null;

      return instantiate(ee.extensionClass);
    }
    catch (Exception ie) {
      if (logger != null)
        logger.logError("Error while instantiating operation/formatter object", ie);
      // Every instantiation failure, formatters included, is reported with the code
      // "rsb:load_operation".
      throw new CodedException("rsb:load_operation", "Unable to instantiate class " + name + ". " + ie.getMessage());
    }
  }
}
