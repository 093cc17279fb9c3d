package cdata.sql;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * A value bound to a statement parameter: its name, its JDBC type, its direction (0 in, 1 out,
 * 2 in/out) and the value as the caller gave it.
 */
public class QueryParameter {
	public static final SourceDataTimeFormats DEFAULTDATETIMEFORMATS = SourceDataTimeFormats.DEFAULT;

	private String name;
	private int dataType;
	private int direction;
	private Object value;
	private SourceDataTimeFormats sourceDateTimeFormats;

	public QueryParameter(String name, int dataType, int direction, Object value) {
		this.name = name;
		this.dataType = dataType;
		this.direction = direction;
		this.value = value;
	}

	public QueryParameter(String name, int dataType, Object value) {
		this(name, dataType, 0, value);
	}

	/**
	 * The type is taken from the value's class.
	 */
	public QueryParameter(String name, Object value) {
		this(name, typeOf(value), 0, value);
	}

	static int typeOf(Object value) {
		if (value == null) return Types.NULL;
		if (value instanceof Integer || value instanceof Short || value instanceof Byte) return Types.INTEGER;
		if (value instanceof Long) return Types.BIGINT;
		if (value instanceof Boolean) return Types.BOOLEAN;
		if (value instanceof Double || value instanceof Float) return Types.DOUBLE;
		if (value instanceof BigDecimal) return Types.DECIMAL;
		if (value instanceof java.sql.Timestamp) return Types.TIMESTAMP;
		if (value instanceof java.sql.Date) return Types.DATE;
		if (value instanceof java.sql.Time) return Types.TIME;
		if (value instanceof byte[]) return Types.VARBINARY;
		return Types.VARCHAR;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public int getDataType() { return dataType; }
	public int getDirection() { return direction; }

	public Object getOriginalValue() { return value; }
	public void setValue(Object value) { this.value = value; }

	public String getValueAsString() {
		return value == null ? null : value.toString();
	}

	public SourceDataTimeFormats getSourceDateTimeFormats() { return sourceDateTimeFormats; }
	public void setSourceDateTimeFormats(SourceDataTimeFormats formats) { this.sourceDateTimeFormats = formats; }

	/**
	 * Names compare ignoring case and a leading '@', so "@p1" and "p1" are the same parameter.
	 */
	public boolean hasName(String other) {
		return name != null && other != null && strip(name).equalsIgnoreCase(strip(other));
	}

	private static String strip(String n) {
		return n.startsWith("@") ? n.substring(1) : n;
	}
}
