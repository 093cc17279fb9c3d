/*
 * Holds the driver's identity strings, connection-property descriptors and SQL capability lists as
 * static state set once in the static initializer, and answers lookups against them.
 * getPropertyDescriptors flattens nine property descriptions into one string array for
 * PropertyList. indexOfProperty walks the separate propertyTable in steps of stride.
 * getMetadataValue maps case-insensitive keys to fixed strings or to license, code-location and
 * JVM queries. Capabilities and operators are built on first request and then reused.
 */
package IxriRo;

import java.util.ArrayList;
import java.util.List;

public class DriverConfig {
  /**
   * Number of slots per entry in propertyTable; indexOfProperty compares only the first slot of
   * each entry, at positions 0, 5, 10 and so on.
   */
  private static int stride;
  public static int formatVersion;
  public static int nameIndex;
  public static String[] propertyTable;
  public static String buildNumber;
  public static String productPackage;
  public static String productCode;
  public static String productName;
  public static String urlPrefix;
  public static String helpUrl;
  public static String vendorName;
  public static String vendorWebsite;
  public static String copyrightNotice;
  public static Boolean defaultEnabled;
  public static String jarName;
  public static String protocol;
  public static String[] reservedSuffixes;
  /**
   * Names of properties that hold secrets; getHiddenProperties places these after the OEM names.
   */
  private static String[] passwordProperties;
  private static String[] oemProperties;

  private static String[] ignoredProperties;

  private static String[] extraProperties;

  static {
    stride = 5;
    formatVersion = 1;
    nameIndex = 4;
    // Empty as set here, so indexOfProperty returns -1 for every name until this public array is
    // replaced.
    propertyTable = new String[] { };
    buildNumber = "9539";
    productPackage = "cdata.jdbc.jdbcodbc";
    productCode = "EJRMV";
    productName = "JDBC-ODBC Bridge";
    urlPrefix  = "jdbc:jdbcodbc:";
    helpUrl = "https://cdn.acme.example/help/EJM/jdbc/default.htm";
    vendorName = "Acme Corp.";
    vendorWebsite = "www.acme.example";
    copyrightNotice = "All rights reserved.";
    defaultEnabled = true;
    jarName = "cdata.jdbc.jdbcodbc.jar";
    protocol = "jdbc";
    reservedSuffixes = new String [] { "_jdbc", "_synch", "_enthubh", "_datahubh" };

    passwordProperties = new String[] { "Password" };
    oemProperties = new String[] { "OEMKey" };
    ignoredProperties = new String[] { };
    extraProperties = new String[] { };
  }

  /**
   * Builds a fresh list on each call: nine descriptors of 18 slots each, 162 strings in a fixed
   * order. In each descriptor, slot 0 is the display name, 1 the description, 2 the value type, 4
   * the default (for example "20MB" or "1"), 5 the category, and slots 10 and 14 repeat the name
   * without spaces. A new property must add exactly 18 values, or every later descriptor shifts
   * out of alignment.
   */
  public static PropertyList getPropertyDescriptors() {
    // Each property is described by 18 consecutive values.
    List<String> outputs = new ArrayList<String>();

    outputs.add("Logfile");
    outputs.add("A path to the log file.");
    outputs.add("String");
    outputs.add("");
    outputs.add("");
    outputs.add("Logging");
    outputs.add("false");
    outputs.add("");
    outputs.add("false");
    outputs.add("");
    outputs.add("Logfile");
    outputs.add("");
    outputs.add("");
    outputs.add("");
    outputs.add("Logfile");
    outputs.add("");
    outputs.add("");
    outputs.add("");
    outputs.add("Max Log File Size");
    outputs.add("A string specifying the maximum size in bytes for a log file (ex: 10MB).  When the limit is hit, a new log is created in the same folder with the date and time appended to the end.");
    outputs.add("String");
    outputs.add("");
    outputs.add("20MB");
    outputs.add("Logging");
    outputs.add("false");
    outputs.add("");
    outputs.add("false");
    outputs.add("");
    outputs.add("MaxLogFileSize");
    outputs.add("");
    outputs.add("");
    outputs.add("");
    outputs.add("MaxLogFileSize");
    outputs.add("");
    outputs.add("");
    outputs.add("");
    outputs.add("Verbosity");
    outputs.add("The verbosity level that determines the amount of detail included in the log file.");
    outputs.add("String");
    outputs.add("");
    outputs.add("1");
    outputs.add("Logging");
    outputs.add("false");
    outputs.add("");
    outputs.add("false");
    outputs.add("");
    outputs.add("Verbosity");
    outputs.add("");
    outputs.add("");
    outputs.add("");
    outputs.add("Verbosity");
    outputs.add("");
    outputs.add("");
    outputs.add("");
    outputs.add("Driver");
    outputs.add("The ODBC Driver to connect to.");
    outputs.add("String");
    outputs.add("");
    outputs.add("");
    outputs.add("Miscellaneous");
    outputs.add("true");
    outputs.add("");
    outputs.add("false");
    outputs.add("");
    outputs.add("Driver");
    outputs.add("");
    outputs.add("");
    outputs.add("");
    outputs.add("Driver");
    outputs.add("");
    outputs.add("");
    outputs.add("");
    outputs.add("DSN");
    outputs.add("The ODBC DSN to connect to.");
    outputs.add("String");
    outputs.add("");
    outputs.add("");
    outputs.add("Miscellaneous");
    outputs.add("true");
    outputs.add("");
    outputs.add("false");
    outputs.add("");
    outputs.add("DSN");
    outputs.add("");
    outputs.add("");
    outputs.add("");
    outputs.add("DSN");
    outputs.add("");
    outputs.add("");
    outputs.add("");
    outputs.add("Ignore Types");
    outputs.add("Removes support for the specified types. For example, Other. These types will then be reported as strings instead.");
    outputs.add("String");
    outputs.add("");
    outputs.add("");
    outputs.add("Miscellaneous");
    outputs.add("false");
    outputs.add("");
    outputs.add("false");
    outputs.add("");
    outputs.add("IgnoreTypes");
    outputs.add("");
    outputs.add("");
    outputs.add("");
    outputs.add("IgnoreTypes");
    outputs.add("");
    outputs.add("");
    outputs.add("");
    outputs.add("Password");
    outputs.add("The database account password.");
    outputs.add("String");
    outputs.add("");
    outputs.add("");
    outputs.add("Miscellaneous");
    outputs.add("true");
    outputs.add("");
    outputs.add("false");
    // Of the nine descriptors, only Password fills slot 9.
    outputs.add("PASSWORD");
    outputs.add("Password");
    outputs.add("");
    outputs.add("");
    outputs.add("");
    outputs.add("Password");
    outputs.add("");
    outputs.add("");
    outputs.add("");
    outputs.add("Use Fixed Attribute Buffer");
    outputs.add("Specifies whether the driver should use a fixed buffer length when calling SQLColAttributes to retrieve data, avoiding the extra step of passing a NULL buffer to determine the length.");
    outputs.add("Boolean");
    outputs.add("");
    outputs.add("");
    outputs.add("Miscellaneous");
    outputs.add("false");
    outputs.add("");
    outputs.add("false");
    outputs.add("");
    outputs.add("UseFixedAttributeBuffer");
    outputs.add("");
    outputs.add("");
    outputs.add("");
    outputs.add("UseFixedAttributeBuffer");
    outputs.add("");
    outputs.add("");
    outputs.add("");
    outputs.add("User");
    outputs.add("The database user account id.");
    outputs.add("String");
    outputs.add("");
    outputs.add("");
    outputs.add("Miscellaneous");
    outputs.add("true");
    outputs.add("");
    outputs.add("false");
    outputs.add("");
    outputs.add("User");
    outputs.add("");
    outputs.add("");
    outputs.add("");
    outputs.add("User");
    outputs.add("");
    outputs.add("");
    outputs.add("");

    // The array is sized to the list, so its length stays a multiple of 18.
    return new PropertyList(outputs.toArray(new String[outputs.size()]));
  }


  /**
   * Delegates the class-name lookup to ConnectorRegistry; load reaches the same code.
   */
  public static PropertyTableCursor resolveConnector(String className) {
    return ConnectorRegistry.resolve(className);
  }

  /** The property table of a driver ("jdbc" when empty), as resolveConnector finds it. */
  public static PropertyTableCursor load(String driver) {
    return resolveConnector(driver);
  }


  public static String[] getPasswordProperties() {
    return passwordProperties;
  }

  public static String[] getOemProperties() {
    return oemProperties;
  }

  /**
   * Linear, case-insensitive scan of the first slot of each stride-wide entry. It returns the
   * array position of the first match, which is a multiple of stride and not the entry number, or
   * -1 when nothing matches. For a 10-string table whose second entry is named "User", looking up
   * "user" returns 5.
   */
  public static int indexOfProperty(String propName) {
    int i = -1;
    for (int j = 0; j < propertyTable.length; j += stride) {
      if (StringUtils.equalsIgnoreCase(propName, propertyTable[j])) {
        i = j;
        break;
      }
    }
    return i;
  }

  /**
   * Allocates a new array with the OEM names first and the password names after; with the values
   * set above the result is {"OEMKey", "Password"}. Writing into the result leaves the two source
   * arrays unchanged.
   */
  public static String[] getHiddenProperties() {
    String[] combined = new String[oemProperties.length + passwordProperties.length];

    System.arraycopy(oemProperties, 0, combined, 0, oemProperties.length);
    System.arraycopy(passwordProperties, 0, combined, oemProperties.length, passwordProperties.length);
    return combined;
  }


  public static String[] getIgnoredProperties() {
    return ignoredProperties;
  }

  public static String[] getExtraProperties() {
    return extraProperties;
  }



  /**
   * Creates a new ConnectionConfig on each call and passes it the setting as one Key=value string.
   */
  public static void useFipsCompliantApi() {
    new ConnectionConfig().applySetting("UseFIPSCompliantAPI=true");
  }


  private static String capabilities;

  /**
   * Built on the first call and kept in the static field. The list is comma separated and ends
   * with a trailing comma.
   */
  public static String getCapabilities() {

    if (capabilities == null) {



      capabilities = "assignedid,foreignkeys,getdeleted,bulkinsert,bulkupdate,bulkdelete,joins,innerjoins,outerjoins,fullouterjoin,crossjoins,aggs,count,distinct,countdistinct,orderby,offset,limit,like,groupby,groupbycollate,groupbynorelation,union,unionall,subqueries,case,having,select,insert,update,delete,multiplecats,multipleschemas,";
    }
    return capabilities;
  }

  private static String[] operators;

  /**
   * Fills 19 comparison, logical and predicate operators on the first call; later calls return
   * that same array.
   */
  public static String[] getOperators() {

    if (operators == null) {



      List<String> opsv = new ArrayList();
      opsv.add("=");
      opsv.add(">");
      opsv.add("<");
      opsv.add(">=");
      opsv.add("<=");
      opsv.add("<>");
      opsv.add("!=");
      opsv.add("AND");
      opsv.add("OR");
      opsv.add("LIKE");
      opsv.add("NOT LIKE");
      opsv.add("IN");
      opsv.add("NOT IN");
      opsv.add("IS NULL");
      opsv.add("IS NOT NULL");
      opsv.add("ANY");
      opsv.add("ALL");
      opsv.add("EXISTS");
      opsv.add("NOT EXISTS");
      operators = opsv.<String>toArray(new String[0]);
    }
    return operators;
  }


  /**
   * Compares the key case-insensitively against a fixed chain of names and returns null for any
   * key that does not match. Most answers are constants. NodeId and License come from the
   * licensing classes, Location is the file path of the jar or directory this class was loaded
   * from, and Environment is the java.version system property.
   */
  public static String getMetadataValue(String key) {
    if ("Product".equalsIgnoreCase(key))
      return "Acme JDBC Driver for JDBC-ODBC Bridge 2025";
    if ("Edition".equalsIgnoreCase(key))
      return "JDBC";
    if ("Version".equalsIgnoreCase(key))
      return "25.0.9539.0";
    if ("Datasource".equalsIgnoreCase(key))
      return productName;
    if ("NodeId".equalsIgnoreCase(key))
      return LicenseInfo.LIC_GETNODEID();
    if ("HelpURL".equalsIgnoreCase(key))
      return helpUrl;
    if ("SKU".equalsIgnoreCase(key))
      return "EJM";
    if ("Lang".equalsIgnoreCase(key))
      return "en";
    if ("License".equalsIgnoreCase(key))
      return LicenseService.getLicenseDesc();
    if ("Location".equalsIgnoreCase(key))
      return DriverConfig.class.getProtectionDomain().getCodeSource().getLocation().getPath();
    if ("Environment".equalsIgnoreCase(key))
      return StringUtils.getSystemProperty("java.version", null);
    if ("DataSyncVersion".equalsIgnoreCase(key))
      return "Enterprise";
    if ("DataSyncCategory".equalsIgnoreCase(key))
      return "Source";
    if ("AppCfg".equalsIgnoreCase(key))
      return "";
    if ("DefaultLocation".equalsIgnoreCase(key))
      return getDefaultLocation();
    if ("EnterpriseHubVersion".equalsIgnoreCase(key))
      return "";
    if ("RealDB".equalsIgnoreCase(key))
      return "false";
    if ("MarketingCategory".equalsIgnoreCase(key))
      return "Other";
    if ("WhiteLabel".equalsIgnoreCase(key))
      return "false";
    // Any exception from the serial-number lookup is caught, so SNO gives null on failure.
    if ("SNO".equalsIgnoreCase(key)) {
      try {
        return LicenseService.getSerialNumber(null, null, null);
      } catch (Exception e) {}
      return null;
    }
    return null;
  }

  /**
   * Returns null for every index.
   */
  public static String getKeyAt(int index) {
    return null;
  }





  /**
   * Hands back whatever instance LicenseService provides.
   */
  public static Telemetry getTelemetry() {
    return LicenseService.getTelemetryInstance();
  }



  /**
   * Returns an empty string, which is what the DefaultLocation metadata key reports.
   */
  private static String getDefaultLocation() {
    return "";
  }
}
