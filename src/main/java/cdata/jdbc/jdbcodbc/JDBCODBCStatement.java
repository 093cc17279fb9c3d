package cdata.jdbc.jdbcodbc;

import IxriRo.BaseStatement;
import IxriRo.StatementFactory;
import cdata.sql.IMultipleResultSet;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlToken;
import cdata.sql.SqlTokenizer;
import cdata.sql.TokenKind;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Statement and PreparedStatement of the driver: the SQL text becomes the engine's statement
 * (StatementFactory), which runs with the bound parameters. JDBC parameter n is the statement's n-th
 * distinct parameter, '?' or '@name'; the n-th '?' is "@pn" to the engine. A batch of statements in
 * one text gives one result per statement (getMoreResults); a batch of parameter sets runs the
 * statement once a set.
 */
public class JDBCODBCStatement implements PreparedStatement {
	private final JDBCODBCConnection connection;
	private final String sql;
	private final QueryParameterCollection parameters = new QueryParameterCollection();
	private final List<String> batch = new ArrayList<>();
	private final List<QueryParameterCollection> sets = new ArrayList<>();
	private List<String> names;
	private BaseStatement current;
	private IResultSet results;
	private ResultSet resultSet;
	private int updateCount = -1;
	private int timeout;
	private int maxRows;
	private boolean closed;

	JDBCODBCStatement(JDBCODBCConnection connection, String sql) {
		this.connection = connection;
		this.sql = sql;
	}

	private void checkOpen() throws SQLException {
		if (closed || connection.isClosed()) {
			throw new SQLException("Statement is closed", "HY010");
		}
	}

	/** Runs the SQL through the engine; true when it gives rows, else the update count is kept. */
	private boolean run(String text, QueryParameterCollection values) throws SQLException {
		checkOpen();
		closeResult();
		try {
			current = new StatementFactory().create(connection.session, 1, text);
			current.setTimeout(timeout);
			results = current.execute(values);
			return take();
		} catch (Exception e) {
			throw JDBCODBCConnection.toSqlException(e);
		}
	}

	/** The engine's current result: rows, else an update count. */
	private boolean take() throws Exception {
		if (results != null && results.getColumnCount() > 0) {
			resultSet = new JDBCODBCResultSet(this, results, maxRows);
			return true;
		}
		updateCount = results == null ? 0 : results.getRowsAffected();
		return false;
	}

	/** Closes the result set and the engine's result (a ResultSet over a batch leaves the batch to this). */
	private void closeResult() throws SQLException {
		try {
			if (resultSet != null) {
				resultSet.close();
			}
			if (results != null && (resultSet == null || results instanceof IMultipleResultSet)) {
				results.close();
			}
		} catch (Exception e) {
			throw JDBCODBCConnection.toSqlException(e);
		} finally {
			resultSet = null;
			results = null;
			updateCount = -1;
		}
	}

	public boolean execute(String text) throws SQLException {
		return run(text, new QueryParameterCollection());
	}

	public ResultSet executeQuery(String text) throws SQLException {
		if (!execute(text)) {
			throw new SQLException("The statement gave no result set", "07000");
		}
		return resultSet;
	}

	public int executeUpdate(String text) throws SQLException {
		return update(text, new QueryParameterCollection());
	}

	private int update(String text, QueryParameterCollection values) throws SQLException {
		if (run(text, values)) {
			throw new SQLException("The statement gave a result set", "07000");
		}
		return updateCount;
	}

	public boolean execute() throws SQLException {
		return run(sql, parameters);
	}

	public ResultSet executeQuery() throws SQLException {
		if (!execute()) {
			throw new SQLException("The statement gave no result set", "07000");
		}
		return resultSet;
	}

	public int executeUpdate() throws SQLException {
		return update(sql, parameters);
	}

	public void addBatch(String text) throws SQLException {
		checkOpen();
		batch.add(text);
	}

	/** The parameters bound now become one set of the batch. */
	public void addBatch() throws SQLException {
		checkOpen();
		QueryParameterCollection set = new QueryParameterCollection();
		set.addAll(parameters);
		sets.add(set);
	}

	public void clearBatch() {
		batch.clear();
		sets.clear();
	}

	/** Each statement, then each parameter set, of the batch in turn; a failing one ends the batch with the counts so far. */
	public int[] executeBatch() throws SQLException {
		int[] counts = new int[batch.size() + sets.size()];
		try {
			for (int i = 0; i < counts.length; i++) {
				try {
					counts[i] = i < batch.size() ? executeUpdate(batch.get(i)) : update(sql, sets.get(i - batch.size()));
				} catch (SQLException e) {
					throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), java.util.Arrays.copyOf(counts, i), e);
				}
			}
		} finally {
			clearBatch();
		}
		return counts;
	}

	public ResultSet getResultSet() {
		return resultSet;
	}

	public int getUpdateCount() {
		return updateCount;
	}

	/** The next statement's result of a batch; false, with everything closed, after the last. */
	public boolean getMoreResults() throws SQLException {
		if (results instanceof IMultipleResultSet) {
			if (resultSet != null) {
				resultSet.close();
				resultSet = null;
			}
			updateCount = -1;
			try {
				if (((IMultipleResultSet) results).nextResult()) {
					return take();
				}
			} catch (Exception e) {
				throw JDBCODBCConnection.toSqlException(e);
			}
		}
		closeResult();
		return false;
	}

	public boolean getMoreResults(int current) throws SQLException {
		return getMoreResults();
	}

	public void cancel() throws SQLException {
		try {
			if (current != null) {
				current.cancel();
			}
		} catch (Exception e) {
			throw JDBCODBCConnection.toSqlException(e);
		}
	}

	public void close() throws SQLException {
		if (!closed) {
			closeResult();
			closed = true;
		}
	}

	public boolean isClosed() {
		return closed;
	}

	public Connection getConnection() {
		return connection;
	}

	public int getQueryTimeout() {
		return timeout;
	}

	public void setQueryTimeout(int seconds) throws SQLException {
		if (seconds < 0) {
			throw new SQLException("Timeout must be 0 or more", "HY024");
		}
		timeout = seconds;
	}

	public int getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(int max) throws SQLException {
		if (max < 0) {
			throw new SQLException("MaxRows must be 0 or more", "HY024");
		}
		maxRows = max;
	}

	private void bind(QueryParameter parameter) throws SQLException {
		checkOpen();
		parameters.removeIf(p -> p.hasName(parameter.getName()));
		parameters.add(parameter);
	}

	/** The name of JDBC parameter index: the text's index-th distinct parameter (an EXEC argument's name is none), the n-th '?' named "@pn". */
	private String parameterName(int index) throws SQLException {
		if (names == null) {
			names = new ArrayList<>();
			int marks = 0;
			try {
				SqlTokenizer tokenizer = new SqlTokenizer(sql);
				boolean exec = tokenizer.LookaheadToken().equals("EXEC") || tokenizer.LookaheadToken().equals("EXECUTE");
				while (!tokenizer.EOF()) {
					SqlToken token = tokenizer.NextToken();
					// In EXEC, "@name =" names the procedure's parameter that the value after it goes to.
					String name = token.Kind != TokenKind.Parameter || exec && tokenizer.LookaheadToken().equals("=") ? null : "?".equals(token.Value) ? "@p" + ++marks : token.Value;
					if (name != null && names.stream().noneMatch(name::equalsIgnoreCase)) {
						names.add(name);
					}
				}
			} catch (Exception e) {
				throw JDBCODBCConnection.toSqlException(e);
			}
		}
		return index >= 1 && index <= names.size() ? names.get(index - 1) : "@p" + index;
	}

	public void setObject(int index, Object value) throws SQLException {
		bind(new QueryParameter(parameterName(index), value));
	}

	public void setObject(int index, Object value, int sqlType) throws SQLException {
		bind(new QueryParameter(parameterName(index), sqlType, value));
	}

	public void setObject(int index, Object value, int sqlType, int scale) throws SQLException { setObject(index, value, sqlType); }
	public void setNull(int index, int sqlType) throws SQLException { setObject(index, null, sqlType); }
	public void setNull(int index, int sqlType, String typeName) throws SQLException { setObject(index, null, sqlType); }
	public void setBoolean(int index, boolean x) throws SQLException { setObject(index, x); }
	public void setByte(int index, byte x) throws SQLException { setObject(index, x); }
	public void setShort(int index, short x) throws SQLException { setObject(index, x); }
	public void setInt(int index, int x) throws SQLException { setObject(index, x); }
	public void setLong(int index, long x) throws SQLException { setObject(index, x); }
	public void setFloat(int index, float x) throws SQLException { setObject(index, x); }
	public void setDouble(int index, double x) throws SQLException { setObject(index, x); }
	public void setBigDecimal(int index, BigDecimal x) throws SQLException { setObject(index, x); }
	public void setString(int index, String x) throws SQLException { setObject(index, x); }
	public void setNString(int index, String x) throws SQLException { setObject(index, x); }
	public void setBytes(int index, byte[] x) throws SQLException { setObject(index, x); }
	public void setDate(int index, Date x) throws SQLException { setObject(index, x); }
	public void setTime(int index, Time x) throws SQLException { setObject(index, x); }
	public void setTimestamp(int index, Timestamp x) throws SQLException { setObject(index, x); }
	public void setDate(int index, Date x, Calendar cal) throws SQLException { setObject(index, x); }
	public void setTime(int index, Time x, Calendar cal) throws SQLException { setObject(index, x); }
	public void setTimestamp(int index, Timestamp x, Calendar cal) throws SQLException { setObject(index, x); }

	public void clearParameters() {
		parameters.clear();
	}

	public SQLWarning getWarnings() {
		return null;
	}

	public void clearWarnings() {
	}

	public int getFetchDirection() {
		return ResultSet.FETCH_FORWARD;
	}

	public void setFetchDirection(int direction) throws SQLException {
		if (direction != ResultSet.FETCH_FORWARD) {
			throw JDBCODBCConnection.unsupported();
		}
	}

	public int getFetchSize() {
		return 0;
	}

	public void setFetchSize(int rows) {
	}

	public int getResultSetConcurrency() {
		return ResultSet.CONCUR_READ_ONLY;
	}

	public int getResultSetType() {
		return ResultSet.TYPE_FORWARD_ONLY;
	}

	public int getResultSetHoldability() {
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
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

	private static SQLException unsupported() {
		return JDBCODBCConnection.unsupported();
	}

	// The rest of java.sql.PreparedStatement is not supported.
	public ResultSetMetaData getMetaData() throws SQLException { throw unsupported(); }
	public ParameterMetaData getParameterMetaData() throws SQLException { throw unsupported(); }
	public void setArray(int parameterIndex, Array x) throws SQLException { throw unsupported(); }
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException { throw unsupported(); }
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException { throw unsupported(); }
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException { throw unsupported(); }
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException { throw unsupported(); }
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException { throw unsupported(); }
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException { throw unsupported(); }
	public void setBlob(int parameterIndex, Blob x) throws SQLException { throw unsupported(); }
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException { throw unsupported(); }
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException { throw unsupported(); }
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException { throw unsupported(); }
	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException { throw unsupported(); }
	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException { throw unsupported(); }
	public void setClob(int parameterIndex, Clob x) throws SQLException { throw unsupported(); }
	public void setClob(int parameterIndex, Reader reader) throws SQLException { throw unsupported(); }
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException { throw unsupported(); }
	public void setNCharacterStream(int parameterIndex, Reader reader) throws SQLException { throw unsupported(); }
	public void setNCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException { throw unsupported(); }
	public void setNClob(int parameterIndex, NClob value) throws SQLException { throw unsupported(); }
	public void setNClob(int parameterIndex, Reader reader) throws SQLException { throw unsupported(); }
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException { throw unsupported(); }
	public void setRef(int parameterIndex, Ref x) throws SQLException { throw unsupported(); }
	public void setRowId(int parameterIndex, RowId x) throws SQLException { throw unsupported(); }
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException { throw unsupported(); }
	public void setURL(int parameterIndex, URL x) throws SQLException { throw unsupported(); }
	@SuppressWarnings("deprecation")
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException { throw unsupported(); }
	public void setCursorName(String name) throws SQLException { throw unsupported(); }
	public void setEscapeProcessing(boolean enable) throws SQLException { throw unsupported(); }
	public int getMaxFieldSize() throws SQLException { throw unsupported(); }
	public void setMaxFieldSize(int max) throws SQLException { throw unsupported(); }
	public ResultSet getGeneratedKeys() throws SQLException { throw unsupported(); }
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException { throw unsupported(); }
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException { throw unsupported(); }
	public int executeUpdate(String sql, String[] columnNames) throws SQLException { throw unsupported(); }
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException { throw unsupported(); }
	public boolean execute(String sql, int[] columnIndexes) throws SQLException { throw unsupported(); }
	public boolean execute(String sql, String[] columnNames) throws SQLException { throw unsupported(); }
	public void setPoolable(boolean poolable) throws SQLException { throw unsupported(); }
	public boolean isPoolable() throws SQLException { throw unsupported(); }
	public void closeOnCompletion() throws SQLException { throw unsupported(); }
	public boolean isCloseOnCompletion() throws SQLException { throw unsupported(); }
}
