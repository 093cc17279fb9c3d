package IxriRo;

/**
 * A request to read or set one named configuration setting, written "Name" (read) or
 * "Name=Value" (set); a name may carry an index, "Name[index]".
 */
public class PropertyRequest {
    private final String name;
    private final String index;
    private final String value;

    /** Parses "Name", "Name=Value", "Name[index]" or "Name[index]=Value". */
    public PropertyRequest(String setting) {
        this(setting.indexOf('=') < 0 ? setting : setting.substring(0, setting.indexOf('=')),
                setting.indexOf('=') < 0 ? null : setting.substring(setting.indexOf('=') + 1));
    }

    public PropertyRequest(String name, String value) {
        String n = name.trim();
        int open = n.indexOf('[');
        if (open > 0 && n.endsWith("]")) {
            this.index = n.substring(open + 1, n.length() - 1);
            n = n.substring(0, open);
        } else {
            this.index = "";
        }
        this.name = n;
        this.value = value;
    }

    public String getName() { return name; }
    public boolean is(String n) { return name.equalsIgnoreCase(n); }
    public boolean isNamed(String n) { return is(n); }
    public boolean isGet() { return value == null; }
    public String getIndex() { return index; }
    public String getRawString() { return value == null ? "" : value; }
    public String getString() { return getRawString().trim(); }
    public String getValue() { return getString(); }
    public String getNullStr() { return getString().length() == 0 ? null : getString(); }

    public boolean getBoolean() {
        String v = getString();
        return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on") || v.equals("1");
    }

    public boolean getBool() { return getBoolean(); }

    public int getInt() {
        try {
            return Integer.parseInt(getString());
        } catch (NumberFormatException e) {
            throw new ProtocolException(201, "Invalid value for " + name + ": " + getString());
        }
    }

    public int getIntValue() { return getInt(); }

    public long getLong() {
        try {
            return Long.parseLong(getString());
        } catch (NumberFormatException e) {
            throw new ProtocolException(201, "Invalid value for " + name + ": " + getString());
        }
    }

    public long getLongValue() { return getLong(); }

    // ----- (bytes) the same members under the names of further callers
    public boolean matches(String n) { return is(n); }
    public boolean isName(String n) { return is(n); }
    public boolean hasName(String n) { return is(n); }
    public boolean nameEquals(String n) { return is(n); }
    public boolean isProperty(String n) { return is(n); }
    public boolean isRead() { return isGet(); }
    public boolean isQuery() { return isGet(); }
    public String getStringValue() { return getString(); }
    public boolean getBooleanValue() { return getBoolean(); }
    /** The value as a local path: separators of either kind as the platform's. */
    public String getPathValue() { return getString().replace('\\', '/').replace('/', java.io.File.separatorChar); }

    /** The index as a number; 0 when there is none. */
    public int getIndexNumber() { return index.length() == 0 ? 0 : Integer.parseInt(index.trim()); }
}
