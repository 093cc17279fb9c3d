package cdata.jdbc.jdbcodbc;

import IxriRo.DateTimeValue;
import IxriRo.OdbcTypes;
import cdata.sql.ColumnInfo;
import cdata.sql.IMultipleResultSet;
import cdata.sql.IResultSet;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.util.Calendar;
import java.util.Map;

/**
 * The driver's forward-only, read-only ResultSet over the engine's IResultSet (columns from 0 there,
 * from 1 here); maxRows above 0 ends it after that many rows.
 */
public class JDBCODBCResultSet implements ResultSet {
	private final Statement statement;
	private final IResultSet rs;
	private final int maxRows;
	private ColumnInfo[] columns;
	private int row;
	private boolean onRow;
	private boolean wasNull;
	private boolean closed;

	JDBCODBCResultSet(Statement statement, IResultSet rs, int maxRows) {
		this.statement = statement;
		this.rs = rs;
		this.maxRows = maxRows;
	}

	private ColumnInfo[] columns() throws SQLException {
		if (columns == null) {
			try {
				columns = rs.getMetadata();
			} catch (Exception e) {
				throw JDBCODBCConnection.toSqlException(e);
			}
		}
		return columns;
	}

	public boolean next() throws SQLException {
		checkOpen();
		try {
			onRow = (maxRows <= 0 || row < maxRows) && rs.next();
		} catch (Exception e) {
			throw JDBCODBCConnection.toSqlException(e);
		}
		if (onRow) {
			row++;
		}
		return onRow;
	}

	private void checkOpen() throws SQLException {
		if (closed) {
			throw new SQLException("ResultSet is closed", "HY010");
		}
	}

	/** Closes the engine's result, except a statement batch, which its statement closes. */
	public void close() throws SQLException {
		if (!closed) {
			closed = true;
			try {
				if (!(rs instanceof IMultipleResultSet)) {
					rs.close();
				}
			} catch (Exception e) {
				throw JDBCODBCConnection.toSqlException(e);
			}
		}
	}

	public boolean isClosed() {
		return closed;
	}

	/** The value of the column on the current row, dates and times as java.sql types. */
	public Object getObject(int column) throws SQLException {
		checkOpen();
		if (!onRow) {
			throw new SQLException("No current row", "24000");
		}
		if (column < 1 || column > columns().length) {
			throw new SQLException("Column index out of range: " + column, "07009");
		}
		Object value;
		try {
			value = rs.getValue(column - 1);
		} catch (Exception e) {
			throw JDBCODBCConnection.toSqlException(e);
		}
		if (value instanceof DateTimeValue) {
			value = ((DateTimeValue) value).toJdbcValue();
		} else if (value instanceof java.util.Date && !(value instanceof java.sql.Date || value instanceof Time || value instanceof Timestamp)) {
			value = new Timestamp(((java.util.Date) value).getTime());
		}
		wasNull = value == null;
		return value;
	}

	public int findColumn(String label) throws SQLException {
		ColumnInfo[] cs = columns();
		for (int i = 0; i < cs.length; i++) {
			if (label.equalsIgnoreCase(cs[i].getColumnAlias()) || label.equalsIgnoreCase(cs[i].getColumnName())) {
				return i + 1;
			}
		}
		throw new SQLException("No column named " + label, "42S22");
	}

	public boolean wasNull() {
		return wasNull;
	}

	public String getString(int column) throws SQLException {
		Object v = getObject(column);
		return v == null ? null : v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : v.toString();
	}

	private BigDecimal number(int column) throws SQLException {
		Object v = getObject(column);
		if (v == null) {
			return null;
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		try {
			return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
		} catch (NumberFormatException e) {
			throw new SQLException("Value '" + v + "' is not a number", "22018");
		}
	}

	public boolean getBoolean(int column) throws SQLException {
		Object v = getObject(column);
		if (v == null) {
			return false;
		}
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		return v instanceof Number ? ((Number) v).doubleValue() != 0 : "true".equalsIgnoreCase(v.toString().trim()) || "1".equals(v.toString().trim());
	}

	public byte getByte(int column) throws SQLException { BigDecimal n = number(column); return n == null ? 0 : n.byteValue(); }
	public short getShort(int column) throws SQLException { BigDecimal n = number(column); return n == null ? 0 : n.shortValue(); }
	public int getInt(int column) throws SQLException { BigDecimal n = number(column); return n == null ? 0 : n.intValue(); }
	public long getLong(int column) throws SQLException { BigDecimal n = number(column); return n == null ? 0 : n.longValue(); }
	public float getFloat(int column) throws SQLException { BigDecimal n = number(column); return n == null ? 0 : n.floatValue(); }
	public double getDouble(int column) throws SQLException { BigDecimal n = number(column); return n == null ? 0 : n.doubleValue(); }
	public BigDecimal getBigDecimal(int column) throws SQLException { return number(column); }

	public byte[] getBytes(int column) throws SQLException {
		Object v = getObject(column);
		return v == null ? null : v instanceof byte[] ? (byte[]) v : v.toString().getBytes(StandardCharsets.UTF_8);
	}

	public InputStream getBinaryStream(int column) throws SQLException {
		byte[] b = getBytes(column);
		return b == null ? null : new ByteArrayInputStream(b);
	}

	public Timestamp getTimestamp(int column) throws SQLException {
		Object v = getObject(column);
		if (v == null || v instanceof Timestamp) {
			return (Timestamp) v;
		}
		if (v instanceof java.util.Date) {
			return new Timestamp(((java.util.Date) v).getTime());
		}
		String s = v.toString().trim();
		return s.length() == 10 ? Timestamp.valueOf(s + " 00:00:00") : Timestamp.valueOf(s.replace('T', ' '));
	}

	public Date getDate(int column) throws SQLException {
		Object v = getObject(column);
		if (v == null || v instanceof Date) {
			return (Date) v;
		}
		return new Date(getTimestamp(column).getTime());
	}

	public Time getTime(int column) throws SQLException {
		Object v = getObject(column);
		if (v == null || v instanceof Time) {
			return (Time) v;
		}
		String s = v.toString().trim();
		return s.length() == 8 ? Time.valueOf(s) : new Time(getTimestamp(column).getTime());
	}

	public Object getObject(String label) throws SQLException { return getObject(findColumn(label)); }
	public String getString(String label) throws SQLException { return getString(findColumn(label)); }
	public boolean getBoolean(String label) throws SQLException { return getBoolean(findColumn(label)); }
	public byte getByte(String label) throws SQLException { return getByte(findColumn(label)); }
	public short getShort(String label) throws SQLException { return getShort(findColumn(label)); }
	public int getInt(String label) throws SQLException { return getInt(findColumn(label)); }
	public long getLong(String label) throws SQLException { return getLong(findColumn(label)); }
	public float getFloat(String label) throws SQLException { return getFloat(findColumn(label)); }
	public double getDouble(String label) throws SQLException { return getDouble(findColumn(label)); }
	public BigDecimal getBigDecimal(String label) throws SQLException { return getBigDecimal(findColumn(label)); }
	public byte[] getBytes(String label) throws SQLException { return getBytes(findColumn(label)); }
	public Date getDate(String label) throws SQLException { return getDate(findColumn(label)); }
	public Time getTime(String label) throws SQLException { return getTime(findColumn(label)); }
	public Timestamp getTimestamp(String label) throws SQLException { return getTimestamp(findColumn(label)); }
	public InputStream getBinaryStream(String label) throws SQLException { return getBinaryStream(findColumn(label)); }

	public ResultSetMetaData getMetaData() throws SQLException {
		return new MetaData(columns());
	}

	public Statement getStatement() {
		return statement;
	}

	public int getRow() {
		return onRow ? row : 0;
	}

	public SQLWarning getWarnings() {
		return null;
	}

	public void clearWarnings() {
	}

	public int getType() {
		return TYPE_FORWARD_ONLY;
	}

	public int getConcurrency() {
		return CONCUR_READ_ONLY;
	}

	public int getHoldability() {
		return CLOSE_CURSORS_AT_COMMIT;
	}

	public int getFetchDirection() {
		return FETCH_FORWARD;
	}

	public int getFetchSize() {
		return 0;
	}

	public void setFetchSize(int rows) {
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException("unwrap failed");
	}

	public boolean isWrapperFor(Class<?> iface) {
		return iface.isInstance(this);
	}

	/** The columns of the engine's result. */
	static class MetaData implements ResultSetMetaData {
		private final ColumnInfo[] columns;

		MetaData(ColumnInfo[] columns) {
			this.columns = columns;
		}

		private ColumnInfo column(int column) throws SQLException {
			if (column < 1 || column > columns.length) {
				throw new SQLException("Column index out of range: " + column, "07009");
			}
			return columns[column - 1];
		}

		public int getColumnCount() { return columns.length; }
		public String getColumnName(int column) throws SQLException { return column(column).getColumnName(); }
		public String getColumnLabel(int column) throws SQLException {
			String alias = column(column).getColumnAlias();
			return alias != null ? alias : column(column).getColumnName();
		}
		public int getColumnType(int column) throws SQLException { return column(column).getDataType(); }
		public String getColumnTypeName(int column) throws SQLException { return column(column).getDataTypeName(); }
		public String getColumnClassName(int column) throws SQLException { return OdbcTypes.getClassName(column(column).getDataType()); }
		public int getColumnDisplaySize(int column) throws SQLException { return column(column).getColumnSize(); }
		public int getPrecision(int column) throws SQLException { return column(column).getPrecision(); }
		public int getScale(int column) throws SQLException { return column(column).getScale(); }
		public int isNullable(int column) throws SQLException { return column(column).getIsNullable() ? columnNullable : columnNoNulls; }
		public boolean isAutoIncrement(int column) throws SQLException { return column(column).getIsAutoIncrement(); }
		public boolean isReadOnly(int column) throws SQLException { return column(column).getIsReadonly(); }
		public boolean isWritable(int column) throws SQLException { return !column(column).getIsReadonly(); }
		public boolean isDefinitelyWritable(int column) throws SQLException { return false; }
		public String getTableName(int column) throws SQLException { return column(column).getTableName(); }
		public String getSchemaName(int column) throws SQLException { return column(column).getSchemaName(); }
		public String getCatalogName(int column) throws SQLException { return column(column).getCatalogName(); }
		public boolean isCaseSensitive(int column) throws SQLException { return false; }
		public boolean isSearchable(int column) throws SQLException { return true; }
		public boolean isCurrency(int column) throws SQLException { return false; }
		public boolean isSigned(int column) throws SQLException {
			int type = column(column).getDataType();
			return type == Types.TINYINT || type == Types.SMALLINT || type == Types.INTEGER || type == Types.BIGINT || type == Types.REAL
					|| type == Types.FLOAT || type == Types.DOUBLE || type == Types.NUMERIC || type == Types.DECIMAL;
		}
		public <T> T unwrap(Class<T> iface) throws SQLException { throw new SQLException("unwrap failed"); }
		public boolean isWrapperFor(Class<?> iface) { return false; }
	}

	private static SQLException unsupported() {
		return JDBCODBCConnection.unsupported();
	}

	// The rest of java.sql.ResultSet (scrolling, updates, streams, LOBs) is not supported.
	public boolean absolute(int row) throws SQLException { throw unsupported(); }
	public void afterLast() throws SQLException { throw unsupported(); }
	public void beforeFirst() throws SQLException { throw unsupported(); }
	public void cancelRowUpdates() throws SQLException { throw unsupported(); }
	public void deleteRow() throws SQLException { throw unsupported(); }
	public boolean first() throws SQLException { throw unsupported(); }
	public Array getArray(int columnIndex) throws SQLException { throw unsupported(); }
	public Array getArray(String columnLabel) throws SQLException { throw unsupported(); }
	public InputStream getAsciiStream(int columnIndex) throws SQLException { throw unsupported(); }
	public InputStream getAsciiStream(String columnLabel) throws SQLException { throw unsupported(); }
	@SuppressWarnings("deprecation")
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { throw unsupported(); }
	@SuppressWarnings("deprecation")
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { throw unsupported(); }
	public Blob getBlob(int columnIndex) throws SQLException { throw unsupported(); }
	public Blob getBlob(String columnLabel) throws SQLException { throw unsupported(); }
	public Reader getCharacterStream(int columnIndex) throws SQLException { throw unsupported(); }
	public Reader getCharacterStream(String columnLabel) throws SQLException { throw unsupported(); }
	public Clob getClob(int columnIndex) throws SQLException { throw unsupported(); }
	public Clob getClob(String columnLabel) throws SQLException { throw unsupported(); }
	public String getCursorName() throws SQLException { throw unsupported(); }
	public Date getDate(int columnIndex, Calendar cal) throws SQLException { throw unsupported(); }
	public Date getDate(String columnLabel, Calendar cal) throws SQLException { throw unsupported(); }
	public Reader getNCharacterStream(int columnIndex) throws SQLException { throw unsupported(); }
	public Reader getNCharacterStream(String columnLabel) throws SQLException { throw unsupported(); }
	public NClob getNClob(int columnIndex) throws SQLException { throw unsupported(); }
	public NClob getNClob(String columnLabel) throws SQLException { throw unsupported(); }
	public String getNString(int columnIndex) throws SQLException { throw unsupported(); }
	public String getNString(String columnLabel) throws SQLException { throw unsupported(); }
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { throw unsupported(); }
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { throw unsupported(); }
	public Ref getRef(int columnIndex) throws SQLException { throw unsupported(); }
	public Ref getRef(String columnLabel) throws SQLException { throw unsupported(); }
	public RowId getRowId(int columnIndex) throws SQLException { throw unsupported(); }
	public RowId getRowId(String columnLabel) throws SQLException { throw unsupported(); }
	public SQLXML getSQLXML(int columnIndex) throws SQLException { throw unsupported(); }
	public SQLXML getSQLXML(String columnLabel) throws SQLException { throw unsupported(); }
	public Time getTime(int columnIndex, Calendar cal) throws SQLException { throw unsupported(); }
	public Time getTime(String columnLabel, Calendar cal) throws SQLException { throw unsupported(); }
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException { throw unsupported(); }
	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { throw unsupported(); }
	public URL getURL(int columnIndex) throws SQLException { throw unsupported(); }
	public URL getURL(String columnLabel) throws SQLException { throw unsupported(); }
	@SuppressWarnings("deprecation")
	public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw unsupported(); }
	@SuppressWarnings("deprecation")
	public InputStream getUnicodeStream(String columnLabel) throws SQLException { throw unsupported(); }
	public void insertRow() throws SQLException { throw unsupported(); }
	public boolean isAfterLast() throws SQLException { throw unsupported(); }
	public boolean isBeforeFirst() throws SQLException { throw unsupported(); }
	public boolean isFirst() throws SQLException { throw unsupported(); }
	public boolean isLast() throws SQLException { throw unsupported(); }
	public boolean last() throws SQLException { throw unsupported(); }
	public void moveToCurrentRow() throws SQLException { throw unsupported(); }
	public void moveToInsertRow() throws SQLException { throw unsupported(); }
	public boolean previous() throws SQLException { throw unsupported(); }
	public void refreshRow() throws SQLException { throw unsupported(); }
	public boolean relative(int rows) throws SQLException { throw unsupported(); }
	public boolean rowDeleted() throws SQLException { throw unsupported(); }
	public boolean rowInserted() throws SQLException { throw unsupported(); }
	public boolean rowUpdated() throws SQLException { throw unsupported(); }
	public void setFetchDirection(int direction) throws SQLException { throw unsupported(); }
	public void updateArray(int columnIndex, Array x) throws SQLException { throw unsupported(); }
	public void updateArray(String columnLabel, Array x) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw unsupported(); }
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw unsupported(); }
	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw unsupported(); }
	public void updateBlob(int columnIndex, Blob x) throws SQLException { throw unsupported(); }
	public void updateBlob(String columnLabel, Blob x) throws SQLException { throw unsupported(); }
	public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException { throw unsupported(); }
	public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException { throw unsupported(); }
	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException { throw unsupported(); }
	public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException { throw unsupported(); }
	public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw unsupported(); }
	public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw unsupported(); }
	public void updateByte(int columnIndex, byte x) throws SQLException { throw unsupported(); }
	public void updateByte(String columnLabel, byte x) throws SQLException { throw unsupported(); }
	public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw unsupported(); }
	public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(int columnIndex, Reader reader) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(int columnIndex, Reader reader, int length) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(int columnIndex, Reader reader, long length) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw unsupported(); }
	public void updateClob(int columnIndex, Clob x) throws SQLException { throw unsupported(); }
	public void updateClob(String columnLabel, Clob x) throws SQLException { throw unsupported(); }
	public void updateClob(int columnIndex, Reader reader) throws SQLException { throw unsupported(); }
	public void updateClob(String columnLabel, Reader reader) throws SQLException { throw unsupported(); }
	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException { throw unsupported(); }
	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException { throw unsupported(); }
	public void updateDate(int columnIndex, Date x) throws SQLException { throw unsupported(); }
	public void updateDate(String columnLabel, Date x) throws SQLException { throw unsupported(); }
	public void updateDouble(int columnIndex, double x) throws SQLException { throw unsupported(); }
	public void updateDouble(String columnLabel, double x) throws SQLException { throw unsupported(); }
	public void updateFloat(int columnIndex, float x) throws SQLException { throw unsupported(); }
	public void updateFloat(String columnLabel, float x) throws SQLException { throw unsupported(); }
	public void updateInt(int columnIndex, int x) throws SQLException { throw unsupported(); }
	public void updateInt(String columnLabel, int x) throws SQLException { throw unsupported(); }
	public void updateLong(int columnIndex, long x) throws SQLException { throw unsupported(); }
	public void updateLong(String columnLabel, long x) throws SQLException { throw unsupported(); }
	public void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException { throw unsupported(); }
	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException { throw unsupported(); }
	public void updateNCharacterStream(int columnIndex, Reader reader, long length) throws SQLException { throw unsupported(); }
	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw unsupported(); }
	public void updateNClob(int columnIndex, NClob nClob) throws SQLException { throw unsupported(); }
	public void updateNClob(String columnLabel, NClob nClob) throws SQLException { throw unsupported(); }
	public void updateNClob(int columnIndex, Reader reader) throws SQLException { throw unsupported(); }
	public void updateNClob(String columnLabel, Reader reader) throws SQLException { throw unsupported(); }
	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException { throw unsupported(); }
	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException { throw unsupported(); }
	public void updateNString(int columnIndex, String nString) throws SQLException { throw unsupported(); }
	public void updateNString(String columnLabel, String nString) throws SQLException { throw unsupported(); }
	public void updateNull(int columnIndex) throws SQLException { throw unsupported(); }
	public void updateNull(String columnLabel) throws SQLException { throw unsupported(); }
	public void updateObject(int columnIndex, Object x) throws SQLException { throw unsupported(); }
	public void updateObject(String columnLabel, Object x) throws SQLException { throw unsupported(); }
	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { throw unsupported(); }
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { throw unsupported(); }
	public void updateRef(int columnIndex, Ref x) throws SQLException { throw unsupported(); }
	public void updateRef(String columnLabel, Ref x) throws SQLException { throw unsupported(); }
	public void updateRow() throws SQLException { throw unsupported(); }
	public void updateRowId(int columnIndex, RowId x) throws SQLException { throw unsupported(); }
	public void updateRowId(String columnLabel, RowId x) throws SQLException { throw unsupported(); }
	public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException { throw unsupported(); }
	public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException { throw unsupported(); }
	public void updateShort(int columnIndex, short x) throws SQLException { throw unsupported(); }
	public void updateShort(String columnLabel, short x) throws SQLException { throw unsupported(); }
	public void updateString(int columnIndex, String x) throws SQLException { throw unsupported(); }
	public void updateString(String columnLabel, String x) throws SQLException { throw unsupported(); }
	public void updateTime(int columnIndex, Time x) throws SQLException { throw unsupported(); }
	public void updateTime(String columnLabel, Time x) throws SQLException { throw unsupported(); }
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw unsupported(); }
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw unsupported(); }
}
