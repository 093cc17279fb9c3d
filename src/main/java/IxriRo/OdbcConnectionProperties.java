/*
 * Supplies the list of ODBC connection property metadata as one flat string array. The array is
 * built on the first getNames call and cached in an instance field. The shared INSTANCE is the
 * ready-made copy for callers.
 */
package IxriRo;

class OdbcConnectionProperties
        implements NamesProvider {
    /**
     * A public, non-final shared instance, so every user that goes through it shares the one
     * cached array.
     */
    public static OdbcConnectionProperties INSTANCE = new OdbcConnectionProperties();
    /**
     * Stays null until the first getNames call; after that it always refers to the same array
     * object.
     */
    private String[] values;

    @Override
    public String[] getNames() {
        // Later calls return the cached array itself, not a copy, so a change one caller makes to
        // it is seen by every later caller.
        if (null != values) {
            return values;
        }

        // The array holds 13 records of 19 strings each, 247 entries in all. Within a record, slot
        // 1 is the property name, slot 2 the display name, slot 3 a type word such as String or
        // boolean, slot 6 a description, slot 8 a group such as Logging, and slot 16 the name
        // again. Some records also carry words such as PASSWORD, SENSITIVE or FILESELECTOR in
        // slots 10 and 15. Adding a property means appending exactly 19 strings in this order, or
        // every following record shifts.
        values = new String[]{ "Driver", "Driver", "String", "", "", "The ODBC Driver to connect to.", "true", "", "true", "", "", "", "", "", "", "Driver",
                "", "", "",
                            "DSN", "DSN", "String", "", "", "The ODBC DSN to connect to.", "true", "", "true", "", "", "", "", "", "", "DSN", "", "", "",
                            "Logfile", "Logfile", "String", "", "", "A path to the log file.", "false", "Logging", "true", "", "", "", "", "", "FILESELECTOR", "Logfile", "", "", "",
                            "MaxLogFileSize", "Max Log File Size", "String", "20MB", "", "A string specifying the maximum size in bytes for a log file (ex: 10MB).  When the limit is hit, a new log is created in the same folder with the date and time appended to the end.",
                            "false", "Logging", "true", "", "", "", "", "", "", "MaxLogFileSize", "", "", "",
                            "Password", "Password", "String", "", "", "The database account password.", "true", "", "true", "PASSWORD", "", "", "", "", "", "Password", "", "", "",
                            "UseFixedAttributeBuffer", "Use Fixed Attribute Buffer", "boolean", "", "", "Specifies whether the driver should use a fixed buffer length when calling SQLColAttributes to retrieve data, avoiding the extra step of passing a NULL buffer to determine the length.", "false", "", "true", "", "", "", "", "", "", "UseFixedAttributeBuffer", "", "", "",
                            "User", "User", "String", "", "", "The database user account id.", "true", "", "true", "", "", "", "", "", "", "User", "", "", "",
                            "Verbosity", "Verbosity", "String", "1", "", "The verbosity level that determines the amount of detail included in the log file.", "false", "Logging", "true", "", "", "", "", "", "", "Verbosity", "", "", "",
                            "CharSet", "Char Set", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "CharSet", "", "", "",
                            "Compatible", "Compatible", "boolean", "", "", "", "false", "", "false", "", "", "", "", "", "", "Compatible", "", "", "",
                            "DatabaseName", "Database Name", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "DatabaseName", "", "", "",
                            "OEMKey", "OEM Key", "String", "", "", "", "false", "", "false", "SENSITIVE", "", "", "", "", "", "OEMKey", "", "", "",
                            "RTK", "RTK", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "RTK", "", "", ""};

        return values;
    }
}
