package IxriRo;

import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide runtime settings ("name=value"), such as UseFIPSCompliantAPI. Names ignore case.
 * An instance also holds a connection's own options: the "name=value;..." string the connection
 * was created with (edition, raw metadata, the data access and dialect classes, type mappings and
 * conversions) and the locales that open() resolves.
 */
public class ConnectionConfig {
  private static final ConcurrentHashMap<String, String> SETTINGS = new ConcurrentHashMap<>();

  private final Hashtable<String, String> options = new Hashtable<>();
  private Locale locale = Locale.ROOT;
  private Locale clientLocale = Locale.ROOT;

  /** Applies one "name=value" setting; text without '=' sets the name to "true". */
  public void applySetting(String setting) {
    if (StringUtils.isBlank(setting)) return;
    int eq = setting.indexOf('=');
    String name = (eq < 0 ? setting : setting.substring(0, eq)).trim();
    String value = eq < 0 ? "true" : setting.substring(eq + 1).trim();
    SETTINGS.put(name.toLowerCase(), value);
  }

  public static String getSetting(String name) {
    return name == null ? null : SETTINGS.get(name.toLowerCase());
  }

  /** Reads the connection's options from "name=value;..." text; null or empty text leaves none. */
  public void load(String optionString) {
    options.clear();
    if (StringUtils.isBlank(optionString)) return;
    for (String part : optionString.split(";")) {
      int eq = part.indexOf('=');
      if (eq > 0) options.put(part.substring(0, eq).trim().toLowerCase(), part.substring(eq + 1).trim());
    }
  }

  /** The product the driver is (DriverConfig.productName). */
  public String getProductName() {
    return DriverConfig.productName;
  }

  public String getEdition() {
    return options.get("edition");
  }

  /** Metadata straight from the data access: no user views, no metadata cache, no synthetic catalog. */
  public boolean isRawMetadata() {
    return "true".equalsIgnoreCase(options.get("rawmetadata"));
  }

  /** The IDataAccess class to create instead of the registry's, or null. */
  public Class<?> getDataAccessClass() throws ClassNotFoundException {
    return classOption("dataaccessclass");
  }

  /** The Dialect class to use instead of the configured one, or null. */
  public Class<?> getDialectClass() throws ClassNotFoundException {
    return classOption("dialectclass");
  }

  public String getTypeMappings() {
    return options.get("typemappings");
  }

  public String getTypeConversions() {
    return options.get("typeconversions");
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  public void setClientLocale(Locale clientLocale) {
    this.clientLocale = clientLocale;
  }

  private Class<?> classOption(String name) throws ClassNotFoundException {
    String className = options.get(name);
    return StringUtils.isBlank(className) ? null : Class.forName(className);
  }
}
