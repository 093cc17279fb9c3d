package IxriRo;

import cdata.jdbc.jdbcodbc.OdbcSql;
import cdata.jdbc.jdbcodbc.Pointer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.util.Calendar;
import java.util.Map;

/**
 * A forward-only JDBC ResultSet over the cursor of one ODBC statement handle. Each column value
 * is read with SQLGetData (as text, or as bytes for binary columns) the first time it is asked
 * for in the current row and kept until the next fetch.
 */
public class OdbcResultSet implements ResultSet, OdbcStatementBase, OdbcHandleOwner {
	/** Maps visible column numbers to the driver's; identity unless columns are hidden. */
	static class ColumnMap {
		private final OdbcResultSet owner;

		ColumnMap(OdbcResultSet owner) {
			this.owner = owner;
		}

		boolean isActive() {
			return false;
		}

		int getColumnCount() {
			return owner.meta.columnCount;
		}

		int toSourceIndex(int column) {
			return column;
		}
	}

	private static final int CHUNK_SIZE = 8192;

	OdbcConnection connection;
	OdbcStatement statement;
	long handle;
	int resultSetType;
	int resultSetConcurrency;
	int resultSetHoldability;
	final ColumnMap columnMap = new ColumnMap(this);
	OdbcResultSetMetaData meta;
	private Object[] values;
	private boolean[] loaded;
	private boolean lastWasNull;
	private boolean closed;
	private SQLWarning warnings;

	OdbcResultSet(OdbcConnection connection, OdbcStatement statement, long handle, int resultSetType, int resultSetConcurrency, int resultSetHoldability) {
		this.connection = connection;
		this.statement = statement;
		this.handle = handle;
		this.resultSetType = resultSetType;
		this.resultSetConcurrency = resultSetConcurrency;
		this.resultSetHoldability = resultSetHoldability;
	}

	/** Reads the column metadata of the open cursor. */
	void initialize() throws SQLException {
		meta = new OdbcResultSetMetaData(this, statement, handle);
		meta.load();
		values = new Object[meta.columnCount];
		loaded = new boolean[meta.columnCount];
	}

	public long getODBCVersion() {
		return connection.getOdbcVersion();
	}

	public short checkError(short rc) throws SQLException {
		return OdbcSql.checkSQLError(rc, this, "", getODBCVersion());
	}

	public Charset getCharset() {
		return connection.getCharset();
	}

	public long getHandle() {
		return handle;
	}

	public short getHandleType() {
		return OdbcSql.SQL_HANDLE_STMT;
	}

	public void addWarning(SQLWarning warning) {
		if (warnings == null) {
			warnings = warning;
		} else {
			warnings.setNextWarning(warning);
		}
	}

	private void checkOpen() throws SQLException {
		if (closed) {
			throw new SQLException("ResultSet is closed");
		}
	}

	public boolean next() throws SQLException {
		checkOpen();
		java.util.Arrays.fill(loaded, false);
		java.util.Arrays.fill(values, null);
		short rc = OdbcSql.SQLFetch(handle);
		if (rc == OdbcSql.SQL_NO_DATA) {
			return false;
		}
		checkError(rc);
		return true;
	}

	/** Closes the cursor; the statement keeps its handle. */
	public void close() throws SQLException {
		if (!closed) {
			closed = true;
			if (statement == null || !statement.isClosed()) {
				checkError(OdbcSql.SQLFreeStmt(handle, 0));
			}
		}
	}

	public boolean isClosed() throws SQLException {
		return closed;
	}

	private int sourceIndex(int column) throws SQLException {
		checkOpen();
		if (column < 1 || column > meta.getColumnCount()) {
			throw new SQLException("Column index out of range");
		}
		return columnMap.toSourceIndex(column);
	}

	private static boolean isBinary(int jdbcType) {
		return jdbcType == Types.BINARY || jdbcType == Types.VARBINARY || jdbcType == Types.LONGVARBINARY || jdbcType == Types.BLOB;
	}

	/** The value of the column as String or byte[] (binary columns), null for SQL NULL. */
	private Object fetch(int column) throws SQLException {
		int src = sourceIndex(column);
		if (!loaded[src - 1]) {
			boolean binary = isBinary(meta.columnTypes[src - 1]);
			values[src - 1] = binary ? readData(src, (short) -2, 0) : readText(src);
			loaded[src - 1] = true;
		}
		Object v = values[src - 1];
		lastWasNull = v == null;
		return v;
	}

	private String readText(int src) throws SQLException {
		boolean wide = connection.getStringMode() == 1 || OdbcSql.isWide(getCharset());
		byte[] data = readData(src, wide ? (short) -8 : (short) 1, wide ? 2 : 1);
		return data == null ? null : new String(data, wide ? StandardCharsets.UTF_16LE : getCharset());
	}

	/** Reads the whole value in chunks; each chunk but the last ends in a terminator of termSize bytes. */
	private byte[] readData(int src, short cType, int termSize) throws SQLException {
		Pointer buffer = Pointer.getInstance(CHUNK_SIZE);
		Pointer indicator = Pointer.getInstance(8);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			while (true) {
				short rc = OdbcSql.SQLGetData(handle, src, cType, buffer, CHUNK_SIZE, indicator);
				if (rc == OdbcSql.SQL_NO_DATA) {
					break;
				}
				if (rc < 0) {
					checkError(rc);
				}
				long length = indicator.getAsLong();
				if (length == -1) {
					return null;
				}
				boolean more = rc == OdbcSql.SQL_SUCCESS_WITH_INFO && (length == -4 || length > CHUNK_SIZE - termSize);
				int n = more ? CHUNK_SIZE - termSize : (int) length;
				out.write(buffer.getBytes(0, n), 0, n);
				if (!more) {
					break;
				}
			}
			return out.toByteArray();
		} finally {
			buffer.free();
			indicator.free();
		}
	}

	private String text(int column) throws SQLException {
		Object v = fetch(column);
		return v == null ? null : v instanceof byte[] ? StringUtils.toHex((byte[]) v) : (String) v;
	}

	private BigDecimal number(int column) throws SQLException {
		String s = text(column);
		try {
			return s == null ? null : new BigDecimal(s.trim());
		} catch (NumberFormatException e) {
			throw new SQLException("Value '" + s + "' is not a number", "22018");
		}
	}

	public boolean wasNull() throws SQLException {
		return lastWasNull;
	}

	public String getString(int column) throws SQLException {
		return text(column);
	}

	public boolean getBoolean(int column) throws SQLException {
		String s = text(column);
		return s != null && ("true".equalsIgnoreCase(s.trim()) || (!"false".equalsIgnoreCase(s.trim()) && number(column).signum() != 0));
	}

	public byte getByte(int column) throws SQLException {
		BigDecimal n = number(column);
		return n == null ? 0 : n.byteValue();
	}

	public short getShort(int column) throws SQLException {
		BigDecimal n = number(column);
		return n == null ? 0 : n.shortValue();
	}

	public int getInt(int column) throws SQLException {
		BigDecimal n = number(column);
		return n == null ? 0 : n.intValue();
	}

	public long getLong(int column) throws SQLException {
		BigDecimal n = number(column);
		return n == null ? 0 : n.longValue();
	}

	public float getFloat(int column) throws SQLException {
		BigDecimal n = number(column);
		return n == null ? 0 : n.floatValue();
	}

	public double getDouble(int column) throws SQLException {
		BigDecimal n = number(column);
		return n == null ? 0 : n.doubleValue();
	}

	public BigDecimal getBigDecimal(int column) throws SQLException {
		return number(column);
	}

	public byte[] getBytes(int column) throws SQLException {
		Object v = fetch(column);
		return v == null ? null : v instanceof byte[] ? (byte[]) v : ((String) v).getBytes(getCharset());
	}

	public Date getDate(int column) throws SQLException {
		String s = text(column);
		return s == null ? null : Date.valueOf(s.trim().substring(0, 10));
	}

	public Time getTime(int column) throws SQLException {
		String s = text(column);
		if (s == null) {
			return null;
		}
		String t = s.trim();
		int dot = t.lastIndexOf('.');
		if (dot > t.lastIndexOf(':')) {
			t = t.substring(0, dot);
		}
		return Time.valueOf(t.length() > 8 ? t.substring(t.length() - 8) : t);
	}

	public Timestamp getTimestamp(int column) throws SQLException {
		String s = text(column);
		return s == null ? null : Timestamp.valueOf(s.trim().length() == 10 ? s.trim() + " 00:00:00" : s.trim());
	}

	/** Streams the column straight from the driver with SQLGetData (SQL_C_BINARY). */
	public InputStream getBinaryStream(int column) throws SQLException {
		return new OdbcBlobInputStream(this, handle, sourceIndex(column), (short) -2);
	}

	public Object getObject(int column) throws SQLException {
		Object v = fetch(column);
		if (v == null || v instanceof byte[]) {
			return v;
		}
		switch (meta.columnTypes[sourceIndex(column) - 1]) {
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
				return getInt(column);
			case Types.BIGINT:
				return getLong(column);
			case Types.REAL:
				return getFloat(column);
			case Types.FLOAT:
			case Types.DOUBLE:
				return getDouble(column);
			case Types.NUMERIC:
			case Types.DECIMAL:
				return getBigDecimal(column);
			case Types.BIT:
			case Types.BOOLEAN:
				return getBoolean(column);
			case Types.DATE:
				return getDate(column);
			case Types.TIME:
				return getTime(column);
			case Types.TIMESTAMP:
				return getTimestamp(column);
			default:
				return v;
		}
	}

	public int findColumn(String label) throws SQLException {
		checkOpen();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			if (label.equalsIgnoreCase(meta.getColumnLabel(i)) || label.equalsIgnoreCase(meta.getColumnName(i))) {
				return i;
			}
		}
		throw new SQLException("Column not found: " + label, "42S22");
	}

	public String getString(String label) throws SQLException {
		return getString(findColumn(label));
	}

	public int getInt(String label) throws SQLException {
		return getInt(findColumn(label));
	}

	public long getLong(String label) throws SQLException {
		return getLong(findColumn(label));
	}

	public double getDouble(String label) throws SQLException {
		return getDouble(findColumn(label));
	}

	public byte[] getBytes(String label) throws SQLException {
		return getBytes(findColumn(label));
	}

	public Object getObject(String label) throws SQLException {
		return getObject(findColumn(label));
	}

	public InputStream getBinaryStream(String label) throws SQLException {
		return getBinaryStream(findColumn(label));
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		checkOpen();
		return meta;
	}

	public Statement getStatement() throws SQLException {
		return statement;
	}

	public SQLWarning getWarnings() throws SQLException {
		return warnings;
	}

	public void clearWarnings() throws SQLException {
		warnings = null;
	}

	public int getType() throws SQLException {
		return resultSetType;
	}

	public int getConcurrency() throws SQLException {
		return resultSetConcurrency;
	}

	public int getHoldability() throws SQLException {
		return resultSetHoldability;
	}

	public int getFetchDirection() throws SQLException {
		return FETCH_FORWARD;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException("unwrap failed");
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	private static SQLException unsupported() {
		return new SQLFeatureNotSupportedException("Not supported by the ODBC result set");
	}

	// Forward-only, read-only: the rest of java.sql.ResultSet is not supported.
	public boolean absolute(int row) throws SQLException { throw unsupported(); }
	public void afterLast() throws SQLException { throw unsupported(); }
	public void beforeFirst() throws SQLException { throw unsupported(); }
	public void cancelRowUpdates() throws SQLException { throw unsupported(); }
	public void deleteRow() throws SQLException { throw unsupported(); }
	public boolean first() throws SQLException { throw unsupported(); }
	public Array getArray(String columnLabel) throws SQLException { throw unsupported(); }
	public Array getArray(int columnIndex) throws SQLException { throw unsupported(); }
	public InputStream getAsciiStream(String columnLabel) throws SQLException { throw unsupported(); }
	public InputStream getAsciiStream(int columnIndex) throws SQLException { throw unsupported(); }
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException { throw unsupported(); }
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { throw unsupported(); }
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { throw unsupported(); }
	public Blob getBlob(String columnLabel) throws SQLException { throw unsupported(); }
	public Blob getBlob(int columnIndex) throws SQLException { throw unsupported(); }
	public boolean getBoolean(String columnLabel) throws SQLException { throw unsupported(); }
	public byte getByte(String columnLabel) throws SQLException { throw unsupported(); }
	public Reader getCharacterStream(String columnLabel) throws SQLException { throw unsupported(); }
	public Reader getCharacterStream(int columnIndex) throws SQLException { throw unsupported(); }
	public Clob getClob(String columnLabel) throws SQLException { throw unsupported(); }
	public Clob getClob(int columnIndex) throws SQLException { throw unsupported(); }
	public String getCursorName() throws SQLException { throw unsupported(); }
	public Date getDate(String columnLabel) throws SQLException { throw unsupported(); }
	public Date getDate(String columnLabel, Calendar cal) throws SQLException { throw unsupported(); }
	public Date getDate(int columnIndex, Calendar cal) throws SQLException { throw unsupported(); }
	public int getFetchSize() throws SQLException { throw unsupported(); }
	public float getFloat(String columnLabel) throws SQLException { throw unsupported(); }
	public Reader getNCharacterStream(String columnLabel) throws SQLException { throw unsupported(); }
	public Reader getNCharacterStream(int columnIndex) throws SQLException { throw unsupported(); }
	public NClob getNClob(String columnLabel) throws SQLException { throw unsupported(); }
	public NClob getNClob(int columnIndex) throws SQLException { throw unsupported(); }
	public String getNString(String columnLabel) throws SQLException { throw unsupported(); }
	public String getNString(int columnIndex) throws SQLException { throw unsupported(); }
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { throw unsupported(); }
	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { throw unsupported(); }
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
	public Ref getRef(String columnLabel) throws SQLException { throw unsupported(); }
	public Ref getRef(int columnIndex) throws SQLException { throw unsupported(); }
	public int getRow() throws SQLException { throw unsupported(); }
	public RowId getRowId(String columnLabel) throws SQLException { throw unsupported(); }
	public RowId getRowId(int columnIndex) throws SQLException { throw unsupported(); }
	public SQLXML getSQLXML(String columnLabel) throws SQLException { throw unsupported(); }
	public SQLXML getSQLXML(int columnIndex) throws SQLException { throw unsupported(); }
	public short getShort(String columnLabel) throws SQLException { throw unsupported(); }
	public Time getTime(String columnLabel) throws SQLException { throw unsupported(); }
	public Time getTime(String columnLabel, Calendar cal) throws SQLException { throw unsupported(); }
	public Time getTime(int columnIndex, Calendar cal) throws SQLException { throw unsupported(); }
	public Timestamp getTimestamp(String columnLabel) throws SQLException { throw unsupported(); }
	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { throw unsupported(); }
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException { throw unsupported(); }
	public URL getURL(String columnLabel) throws SQLException { throw unsupported(); }
	public URL getURL(int columnIndex) throws SQLException { throw unsupported(); }
	public InputStream getUnicodeStream(String columnLabel) throws SQLException { throw unsupported(); }
	public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw unsupported(); }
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
	public void setFetchSize(int rows) throws SQLException { throw unsupported(); }
	public void updateArray(String columnLabel, Array x) throws SQLException { throw unsupported(); }
	public void updateArray(int columnIndex, Array x) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw unsupported(); }
	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { throw unsupported(); }
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw unsupported(); }
	public void updateBlob(String columnLabel, Blob x) throws SQLException { throw unsupported(); }
	public void updateBlob(String columnLabel, InputStream x) throws SQLException { throw unsupported(); }
	public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException { throw unsupported(); }
	public void updateBlob(int columnIndex, Blob x) throws SQLException { throw unsupported(); }
	public void updateBlob(int columnIndex, InputStream x) throws SQLException { throw unsupported(); }
	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { throw unsupported(); }
	public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw unsupported(); }
	public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw unsupported(); }
	public void updateByte(String columnLabel, byte x) throws SQLException { throw unsupported(); }
	public void updateByte(int columnIndex, byte x) throws SQLException { throw unsupported(); }
	public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw unsupported(); }
	public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw unsupported(); }
	public void updateClob(String columnLabel, Clob x) throws SQLException { throw unsupported(); }
	public void updateClob(String columnLabel, Reader x) throws SQLException { throw unsupported(); }
	public void updateClob(String columnLabel, Reader x, long length) throws SQLException { throw unsupported(); }
	public void updateClob(int columnIndex, Clob x) throws SQLException { throw unsupported(); }
	public void updateClob(int columnIndex, Reader x) throws SQLException { throw unsupported(); }
	public void updateClob(int columnIndex, Reader x, long length) throws SQLException { throw unsupported(); }
	public void updateDate(String columnLabel, Date x) throws SQLException { throw unsupported(); }
	public void updateDate(int columnIndex, Date x) throws SQLException { throw unsupported(); }
	public void updateDouble(String columnLabel, double x) throws SQLException { throw unsupported(); }
	public void updateDouble(int columnIndex, double x) throws SQLException { throw unsupported(); }
	public void updateFloat(String columnLabel, float x) throws SQLException { throw unsupported(); }
	public void updateFloat(int columnIndex, float x) throws SQLException { throw unsupported(); }
	public void updateInt(String columnLabel, int x) throws SQLException { throw unsupported(); }
	public void updateInt(int columnIndex, int x) throws SQLException { throw unsupported(); }
	public void updateLong(String columnLabel, long x) throws SQLException { throw unsupported(); }
	public void updateLong(int columnIndex, long x) throws SQLException { throw unsupported(); }
	public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { throw unsupported(); }
	public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw unsupported(); }
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw unsupported(); }
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw unsupported(); }
	public void updateNClob(String columnLabel, NClob x) throws SQLException { throw unsupported(); }
	public void updateNClob(String columnLabel, Reader x) throws SQLException { throw unsupported(); }
	public void updateNClob(String columnLabel, Reader x, long length) throws SQLException { throw unsupported(); }
	public void updateNClob(int columnIndex, NClob x) throws SQLException { throw unsupported(); }
	public void updateNClob(int columnIndex, Reader x) throws SQLException { throw unsupported(); }
	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException { throw unsupported(); }
	public void updateNString(String columnLabel, String x) throws SQLException { throw unsupported(); }
	public void updateNString(int columnIndex, String x) throws SQLException { throw unsupported(); }
	public void updateNull(String columnLabel) throws SQLException { throw unsupported(); }
	public void updateNull(int columnIndex) throws SQLException { throw unsupported(); }
	public void updateObject(String columnLabel, Object x) throws SQLException { throw unsupported(); }
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { throw unsupported(); }
	public void updateObject(int columnIndex, Object x) throws SQLException { throw unsupported(); }
	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { throw unsupported(); }
	public void updateRef(String columnLabel, Ref x) throws SQLException { throw unsupported(); }
	public void updateRef(int columnIndex, Ref x) throws SQLException { throw unsupported(); }
	public void updateRow() throws SQLException { throw unsupported(); }
	public void updateRowId(String columnLabel, RowId x) throws SQLException { throw unsupported(); }
	public void updateRowId(int columnIndex, RowId x) throws SQLException { throw unsupported(); }
	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { throw unsupported(); }
	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { throw unsupported(); }
	public void updateShort(String columnLabel, short x) throws SQLException { throw unsupported(); }
	public void updateShort(int columnIndex, short x) throws SQLException { throw unsupported(); }
	public void updateString(String columnLabel, String x) throws SQLException { throw unsupported(); }
	public void updateString(int columnIndex, String x) throws SQLException { throw unsupported(); }
	public void updateTime(String columnLabel, Time x) throws SQLException { throw unsupported(); }
	public void updateTime(int columnIndex, Time x) throws SQLException { throw unsupported(); }
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw unsupported(); }
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw unsupported(); }
}
