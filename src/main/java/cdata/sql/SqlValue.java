package cdata.sql;

import java.math.BigDecimal;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A literal value: its kind and the value as parsed (text for literals read from SQL, or the
 * object a caller handed in). The getValueAs methods convert, returning the given default when
 * the value is null or does not convert.
 */
public class SqlValue {
    public static final String[] DEFAULTDATETIMEFORMATS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "HH:mm:ss"};
    private static final SqlValue NULL_VALUE = new SqlValue(SqlValueType.NULL, null);
    private static final SqlValue TRUE_VALUE = new SqlValue(SqlValueType.BOOLEAN, "TRUE");
    private static final SqlValue FALSE_VALUE = new SqlValue(SqlValueType.BOOLEAN, "FALSE");

    private final SqlValueType valueType;
    private final Object value;
    private final Object culture;
    private int dataType;

    public SqlValue(SqlValueType valueType, Object value) {
        this(valueType, value, null);
    }

    public SqlValue(SqlValueType valueType, Object value, Object culture) {
        this.valueType = value == null && valueType != SqlValueType.UNKNOWN ? SqlValueType.NULL : valueType;
        this.value = value;
        this.culture = culture;
        this.dataType = toSqlType(this.valueType);
    }

    /** A value of a JDBC type (java.sql.Types); formats are the date/time formats in use. */
    public SqlValue(int sqlType, Object value, Object formats) {
        this(fromSqlType(sqlType, value), value, formats);
        this.dataType = sqlType;
    }

    public SqlValue(int sqlType, Object value, Object formats, Object conversion) {
        this(sqlType, value, formats);
    }

    public static SqlValue getNullValueInstance() {
        return NULL_VALUE;
    }

    public static SqlValue getTrueValueInstance() {
        return TRUE_VALUE;
    }

    public static SqlValue getFalseValueInstance() {
        return FALSE_VALUE;
    }

    public static SqlValueType fromSqlType(int sqlType, Object value) {
        if (value == null) return SqlValueType.NULL;
        switch (sqlType) {
            case Types.BIT: case Types.BOOLEAN: return SqlValueType.BOOLEAN;
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: case Types.FLOAT:
            case Types.REAL: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL: return SqlValueType.NUMBER;
            case Types.DATE: return SqlValueType.DATE;
            case Types.TIME: return SqlValueType.TIME;
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return SqlValueType.DATETIME;
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return SqlValueType.BINARY;
            case Types.NULL: return SqlValueType.NULL;
            default: return SqlValueType.STRING;
        }
    }

    private static int toSqlType(SqlValueType t) {
        switch (t) {
            case NUMBER: return Types.NUMERIC;
            case BOOLEAN: return Types.BOOLEAN;
            case DATE: return Types.DATE;
            case TIME: return Types.TIME;
            case DATETIME: return Types.TIMESTAMP;
            case BINARY: return Types.VARBINARY;
            case NULL: return Types.NULL;
            default: return Types.VARCHAR;
        }
    }

    /** The result type of the value: its JDBC type, with the text length as size. */
    public ResultDataType getResultDataType() {
        int size = isNull() ? 0 : getValueAsString("").length();
        return new ResultDataType(dataType, size, size, 0);
    }

    public SqlValueType getValueType() {
        return valueType;
    }

    /** The JDBC type (java.sql.Types) of the value. */
    public int getDataType() {
        return dataType;
    }

    public Object getCulture() {
        return culture;
    }

    public Object getValue() {
        return value;
    }

    public Object getOriginalValue() {
        return value;
    }

    public boolean isNull() {
        return valueType == SqlValueType.NULL || value == null;
    }

    public Object getValueAsObject() {
        if (isNull()) return null;
        if (!(value instanceof String)) return value;
        switch (valueType) {
            case NUMBER: return getValueAsDecimal(null);
            case BOOLEAN: return getValueAsBool(false);
            default: return value;
        }
    }

    public Object getValueAsObject(Object def) {
        Object o = getValueAsObject();
        return o == null ? def : o;
    }

    public String getValueAsString() {
        return getValueAsString(null);
    }

    public String getValueAsString(String def) {
        if (isNull()) return def;
        if (value instanceof BigDecimal) return ((BigDecimal) value).toPlainString();
        if (value instanceof byte[]) return new String((byte[]) value, java.nio.charset.StandardCharsets.UTF_8);
        if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Time))
            return new SimpleDateFormat(value instanceof java.sql.Timestamp ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss").format((Date) value);
        return String.valueOf(value);
    }

    public BigDecimal getValueAsDecimal(BigDecimal def) {
        if (isNull()) return def;
        if (value instanceof BigDecimal) return (BigDecimal) value;
        if (value instanceof Boolean) return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        try {
            return new BigDecimal(getValueAsString("").trim());
        } catch (NumberFormatException e) {
            if (valueType == SqlValueType.BOOLEAN) return getValueAsBool(false) ? BigDecimal.ONE : BigDecimal.ZERO;
            return def;
        }
    }

    public int getValueAsInt(int def) {
        BigDecimal d = getValueAsDecimal(null);
        return d == null ? def : d.intValue();
    }

    public long getValueAsLong(long def) {
        BigDecimal d = getValueAsDecimal(null);
        return d == null ? def : d.longValue();
    }

    public double getValueAsDouble(double def) {
        BigDecimal d = getValueAsDecimal(null);
        return d == null ? def : d.doubleValue();
    }

    public float getValueAsFloat(float def) {
        BigDecimal d = getValueAsDecimal(null);
        return d == null ? def : d.floatValue();
    }

    public boolean getValueAsBool(boolean def) {
        if (isNull()) return def;
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).doubleValue() != 0;
        String s = getValueAsString("").trim();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on")) return true;
        if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equalsIgnoreCase("off")) return false;
        try {
            return new BigDecimal(s).signum() != 0;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public IxriRo.DateTimeValue getValueAsDate(IxriRo.DateTimeValue def) {
        if (isNull()) return def;
        if (value instanceof IxriRo.DateTimeValue) return (IxriRo.DateTimeValue) value;
        if (value instanceof Date) return new IxriRo.DateTimeValue(((Date) value).getTime());
        String s = getValueAsString("");
        for (String f : DEFAULTDATETIMEFORMATS) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(f);
                fmt.setLenient(false);
                java.text.ParsePosition pp = new java.text.ParsePosition(0);
                Date d = fmt.parse(s, pp);
                if (d != null && pp.getIndex() == s.length()) return new IxriRo.DateTimeValue(d.getTime());
            } catch (IllegalArgumentException ignored) {
            }
        }
        return def;
    }

    public byte[] getValueAsBinary(byte[] def) {
        if (isNull()) return def;
        if (value instanceof byte[]) return (byte[]) value;
        return getValueAsString("").getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Compares two values: numbers by number, booleans by truth, others by text. */
    public int compareTo(SqlValue other) {
        if (isNull() || other.isNull()) return isNull() == other.isNull() ? 0 : (isNull() ? -1 : 1);
        if (isNumeric() && other.isNumeric()) {
            BigDecimal a = getValueAsDecimal(null), b = other.getValueAsDecimal(null);
            if (a != null && b != null) return a.compareTo(b);
        }
        if (valueType == SqlValueType.BOOLEAN || other.valueType == SqlValueType.BOOLEAN)
            return Boolean.compare(getValueAsBool(false), other.getValueAsBool(false));
        return getValueAsString("").compareTo(other.getValueAsString(""));
    }

    private boolean isNumeric() {
        return valueType == SqlValueType.NUMBER || (value instanceof Number);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SqlValue)) return false;
        SqlValue v = (SqlValue) o;
        if (isNull() || v.isNull()) return isNull() && v.isNull();
        return compareTo(v) == 0;
    }

    @Override
    public int hashCode() {
        return isNull() ? 0 : Boolean.hashCode(getValueAsBool(false));
    }

    @Override
    public String toString() {
        return SqlTokenizer.Quote(this);
    }
}
