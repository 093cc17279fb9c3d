/*
 * Builds, on first request, a flat table describing the driver's connection properties and hands
 * it out through NamesProvider, with a shared INSTANCE for callers. The table is one String array
 * cut into fixed 19-entry records, one per property. Each record starts with the property name,
 * then a display name, a type ("String" or "boolean"), a default value ("20MB", "1" or empty) and
 * a description, followed by flag and category columns ("Logging", "PASSWORD", "SENSITIVE",
 * "FILESELECTOR"). The name appears again at offset 15. Readers must step through the array by 19
 * to find each property.
 */
package IxriRo;

class ConnectionPropertyList implements NamesProvider {
  public static ConnectionPropertyList INSTANCE = new ConnectionPropertyList();

  /**
   * Holds the table once it has been built; it stays null until the first getNames call.
   */
  private String[] connectionProperties;

  @Override
  public String[] getNames() {
    // Later calls hand back this same array object, so every caller shares it and sees any change
    // another caller makes to its entries.
    if (connectionProperties != null)
      return connectionProperties;

    // 19 entries per connection property
    connectionProperties = new String[] { "Driver", "Driver", "String", "", "", "The ODBC Driver to connect to.",
        "true", "", "true", "", "", "", "", "", "", "Driver", "", "", "", "DSN", "DSN", "String", "", "",
        "The ODBC DSN to connect to.", "true", "", "true", "", "", "", "", "", "", "DSN", "", "", "", "Logfile",
        "Logfile", "String", "", "", "A path to the log file.", "false", "Logging", "true", "", "", "", "", "",
        "FILESELECTOR", "Logfile", "", "", "", "MaxLogFileSize", "Max Log File Size", "String", "20MB", "",
        "A string specifying the maximum size in bytes for a log file (ex: 10MB).  When the limit is hit, a new log is created in the same folder with the date and time appended to the end.",
        "false", "Logging", "true", "", "", "", "", "", "", "MaxLogFileSize", "", "", "", "Password",
        "Password", "String", "", "", "The database account password.", "true", "", "true", "PASSWORD", "", "",
        "", "", "", "Password", "", "", "", "UseFixedAttributeBuffer", "Use Fixed Attribute Buffer", "boolean",
        "", "",
        "Specifies whether the driver should use a fixed buffer length when calling SQLColAttributes to retrieve data, avoiding the extra step of passing a NULL buffer to determine the length.",
        "false", "", "true", "", "", "", "", "", "", "UseFixedAttributeBuffer", "", "", "", "User", "User",
        "String", "", "", "The database user account id.", "true", "", "true", "", "", "", "", "", "", "User",
        "", "", "", "Verbosity", "Verbosity", "String", "1", "",
        "The verbosity level that determines the amount of detail included in the log file.", "false",
        "Logging", "true", "", "", "", "", "", "", "Verbosity", "", "", "", "CharSet", "Char Set", "String", "",
        "", "", "false", "", "false", "", "", "", "", "", "", "CharSet", "", "", "", "Compatible", "Compatible",
        "boolean", "", "", "", "false", "", "false", "", "", "", "", "", "", "Compatible", "", "", "",
        "DatabaseName", "Database Name", "String", "", "", "", "false", "", "false", "", "", "", "", "", "",
        "DatabaseName", "", "", "", "OEMKey", "OEM Key", "String", "", "", "", "false", "", "false",
        "SENSITIVE", "", "", "", "", "", "OEMKey", "", "", "", "RTK", "RTK", "String", "", "", "", "false", "",
        "false", "", "", "", "", "", "", "RTK", "", "", "" };

    return connectionProperties;
  }
}
