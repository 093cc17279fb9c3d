/*
 * Implements JDBC Statement on one ODBC statement handle, calling native functions in OdbcSql and
 * passing their return codes through checkError. Each constructor allocates the handle from the
 * connection and runs initStatement. initStatement validates the requested result set type and
 * concurrency, sets the matching driver attributes, and closes the statement on failure. execute
 * runs the SQL directly, and handleResults turns the outcome into either resultSet or updateCount;
 * getMoreResults advances through further results using resultState. close releases the result set
 * and returns the handle to the connection, after which checkOpen rejects most calls.
 */
package IxriRo;

import cdata.jdbc.jdbcodbc.IntegerRef;
import cdata.jdbc.jdbcodbc.LongRef;
import cdata.jdbc.jdbcodbc.OdbcSql;
import cdata.jdbc.jdbcodbc.Pointer;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class OdbcStatement implements OdbcStatementBase, OdbcHandleOwner, Statement {
	static final int STATE_READY = 1;
	static final int STATE_ACTIVE = 2;
	static final int STATE_DONE = 3;

	protected OdbcConnection connection;
	/**
	 * Native statement handle; set to 0 once close has freed it.
	 */
	protected long handle;
	protected String sql;
	protected OdbcResultSetMetaData resultMeta;
	protected int resultSetType;
	protected int resultSetConcurrency;
	protected int resultSetHoldability;
	protected int fetchDirection = ResultSet.FETCH_FORWARD;
	protected boolean resultsPending;
	protected boolean closed;
	protected ResultSet resultSet;
	/**
	 * Row count of the current result, or -1 when the current result is a result set or none is
	 * held.
	 */
	protected int updateCount;
	/**
	 * Holds STATE_READY, STATE_ACTIVE or STATE_DONE. getMoreResults sets ACTIVE when
	 * SQLMoreResults returns 0 or 1 and DONE otherwise. Once DONE, getUpdateCount returns -1.
	 */
	protected int resultState = STATE_READY;
	/**
	 * SQL strings queued by addBatch; executeBatch runs them in order and always empties the list
	 * afterwards.
	 */
	protected List<String> batchSql = new ArrayList<>();
	protected SQLWarning warnings = null;
	protected boolean batchMode;

	OdbcStatement(OdbcConnection connection) throws SQLException {
		this.connection = connection;
		this.handle = connection.allocStatementHandle();
		this.resultSetType = ResultSet.TYPE_FORWARD_ONLY;
		this.resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
		this.resultSetHoldability = ResultSet.CLOSE_CURSORS_AT_COMMIT;
		initStatement();
	}

	OdbcStatement(OdbcConnection connection, int resultSetConcurrency) throws SQLException {
		this.connection = connection;
		this.handle = connection.allocStatementHandle();
		this.resultSetConcurrency = resultSetConcurrency;
		this.resultSetType = ResultSet.TYPE_FORWARD_ONLY;
		this.resultSetHoldability = ResultSet.CLOSE_CURSORS_AT_COMMIT;
		initStatement();
	}

	OdbcStatement(OdbcConnection connection, int resultSetType, int resultSetConcurrency) throws SQLException {
		this.connection = connection;
		this.handle = connection.allocStatementHandle();
		this.resultSetType = resultSetType;
		this.resultSetConcurrency = resultSetConcurrency;
		this.resultSetHoldability = ResultSet.CLOSE_CURSORS_AT_COMMIT;
		initStatement();
	}

	protected OdbcStatement(OdbcConnection connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		this.connection = connection;
		this.handle = connection.allocStatementHandle();
		this.resultSetType = resultSetType;
		this.resultSetConcurrency = resultSetConcurrency;
		this.resultSetHoldability = resultSetHoldability;
		initStatement();
	}

	public OdbcStatement(OdbcConnection connection, int catalogType, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		this.connection = connection;
		this.handle = connection.allocStatementHandle();
		this.resultSetType = resultSetType;
		this.resultSetConcurrency = resultSetConcurrency;
		this.resultSetHoldability = resultSetHoldability;
		initStatement();
	}

	public long getODBCVersion() {
		return this.connection.getOdbcVersion();
	}

	public String toString() {
		return "Statement: " + this.handle;
	}

	public void doLog(int level, String msg) {
		this.connection.context.log(level, "[Connection: " + this.connection.settings.getConnectionId() + "] " + msg);
	}

	/**
	 * Maps the JDBC concurrency to 1 for read-only and 2 for updatable, the value initStatement
	 * writes as driver attribute 7.
	 */
	private short getConcurrencyCode() throws SQLException {
		int code = 0;
		switch(this.resultSetConcurrency) {
			case ResultSet.CONCUR_READ_ONLY:
				code = 1;
				break;
			case ResultSet.CONCUR_UPDATABLE:
				code = 2;
				break;
			default:
				throw new SQLException("Invalid ResultSet concurrency type");
		}
		return (short)code;
	}

	private void validateResultSetTypes() throws SQLException {
		if(this.resultSetType != ResultSet.TYPE_FORWARD_ONLY && this.resultSetType != ResultSet.TYPE_SCROLL_INSENSITIVE && this.resultSetType != ResultSet.TYPE_SCROLL_SENSITIVE) {
			// Closing before throwing frees the handle already allocated in the constructor,
			// because a constructor that throws gives the caller no object to close.
			this.close();
			throw new SQLException("Invalid ResultSet type");
		} else if(this.resultSetConcurrency != ResultSet.CONCUR_READ_ONLY && this.resultSetConcurrency != ResultSet.CONCUR_UPDATABLE) {
			this.close();
			throw new SQLException("Invalid ResultSet concurrency type");
		}
	}

	private void initStatement() throws SQLException {
		this.validateResultSetTypes();
		int concurrency = this.getConcurrencyCode();
		try {
			// attribute 7: concurrency
			this.setStatementAttribute(7, concurrency);
			// The scrollable setting is written only for ODBC 3 or later; older drivers get only
			// the concurrency value.
			if(this.getODBCVersion() >= 3L && (this.resultSetType == ResultSet.TYPE_SCROLL_INSENSITIVE || this.resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE)) {
				// attribute -1: scrollable cursor
				this.setStatementAttribute(-1, 1);
			}
		} catch (SQLException ex) {
			this.close();
			throw ex;
		}

		if(this.resultSetConcurrency == ResultSet.CONCUR_UPDATABLE) {
			try {
				// attribute 6: cursor type
				this.setStatementAttribute(6, 2);
			} catch (SQLException ex) {
				String sqlState = ex.getSQLState();
				// Only SQLSTATE 01S02 is tolerated; the cursor type the driver actually chose is
				// then read back, and 0 or 3 counts as no updatable cursor. Any other error closes
				// the statement and rethrows.
				if(!"01S02".equals(sqlState)) {
					this.close();
					throw ex;
				}

				int cursorType = this.getStatementAttribute(6);
				if(cursorType == 0 || cursorType == 3) {
					this.close();
					throw new SQLException("updatable cursors are not supported by the ODBC driver");
				}
			}
		}

	}

	protected void checkOpen() throws SQLException {
		if(this.closed) {
			throw new SQLException("Statement is already closed");
		}
	}

	private void closeResultSet() throws SQLException {
		// Reset first so no count from an earlier execution survives.
		this.updateCount = -1;
		if(this.resultSet != null) {
			this.resultSet.close();
			this.resultSet = null;
		}

	}

	public ResultSet executeQuery(String sql) throws SQLException {
		this.execute(sql);
		// Null when the SQL produced no result columns; such statements are not rejected here.
		return this.resultSet;
	}

	public int executeUpdate(String sql) throws SQLException {
		this.execute(sql);
		// Gives -1 when the SQL produced a result set instead of a row count.
		return this.updateCount;
	}

	public void close() throws SQLException {
		try {
			this.closeResultSet();
			if(this.handle != 0L) {
				// The field is zeroed before freeing, so a repeated close skips the free; the
				// finally marks the statement closed even when closing the result set throws.
				long oldHandle = this.handle;
				this.handle = 0L;
				this.connection.freeStatementHandle(oldHandle);
			}
		} finally {
			this.closed = true;
		}

	}

	protected int getStatementAttribute(int option) throws SQLException {
		this.checkOpen();
		// A 4-byte buffer receives the value and is freed in finally, even when checkError throws.
		Pointer valPointer = Pointer.getInstance(4);

		try {
			if(this.getODBCVersion() >= 3L) {
				this.checkError(OdbcSql.SQLGetStmtAttr(this.handle, option, valPointer, 0, null));
			} else {
				this.checkError(OdbcSql.SQLGetStmtOption(this.handle, option, valPointer));
			}

			return valPointer.getAsInt();
		} finally {
			valPointer.free();
		}
	}

	private void setStatementAttribute(int option, int value) throws SQLException {
		this.checkOpen();
		// ODBC 3 drivers get SQLSetStmtAttr and older ones SQLSetStmtOption; each call is logged
		// at level 1 before it is made.
		if(this.getODBCVersion() >= 3L) {
			this.doLog(1, "SQLSetStmtAttr(" + option + ", " + value + ")");
			this.checkError(OdbcSql.SQLSetStmtAttrAsInt(this.handle, option, value));
		} else {
			this.doLog(1, "SQLSetStmtOption(" + option + ", " + value + ")");
			this.checkError(OdbcSql.SQLSetStmtOptionAsInt(this.handle, option, value));
		}

	}

	public int getMaxFieldSize() throws SQLException {
		return this.getStatementAttribute(3);
	}

	public void setMaxFieldSize(int max) throws SQLException {
		if(max < 0) {
			throw new SQLException("Wrong parameter value");
		} else {
			this.setStatementAttribute(3, max);
		}
	}

	public int getMaxRows() throws SQLException {
		return this.getStatementAttribute(1);
	}

	public void setMaxRows(int maxRows) throws SQLException {
		if(maxRows < 0) {
			throw new SQLException("Wrong parameter value");
		} else {
			this.setStatementAttribute(1, maxRows);
		}
	}

	public void setEscapeProcessing(boolean enable) throws SQLException {
		// The stored value is the inverse of enable: true writes 0 and false writes 1.
		this.setStatementAttribute(2, enable?0:1);
	}

	public int getQueryTimeout() throws SQLException {
		return this.getStatementAttribute(0);
	}

	public void setQueryTimeout(int seconds) throws SQLException {
		if(seconds < 0) {
			throw new SQLException("Wrong parameter value");
		} else {
			this.setStatementAttribute(0, seconds);
		}
	}

	public void cancel() throws SQLException {
		this.checkOpen();
		this.checkError(OdbcSql.SQLCancel(this.handle));
	}

	public SQLWarning getWarnings() throws SQLException {
		return this.warnings;
	}

	public void clearWarnings() throws SQLException {
		this.warnings = null;
	}

	public void setCursorName(String name) throws SQLException {
		this.checkError(OdbcSql.SQLSetCursorName(this.handle, name, this.getCharset()));
	}

	protected void beforeExecute() throws SQLException {
	}

	protected void runDirect() throws SQLException {
		this.checkError(OdbcSql.SQLExecDirect(this.handle, this.sql, this.getCharset()));
	}

	protected int getResultColumnCount() throws SQLException {
		IntegerRef columnCount = new IntegerRef();
		this.checkError(OdbcSql.SQLNumResultCols(this.handle, columnCount));
		return columnCount.getValue();
	}

	protected boolean handleResults() throws SQLException {
		// The driver's column count decides the kind of result: any columns mean a result set,
		// none mean a row count.
		if(this.getResultColumnCount() > 0) {
			OdbcResultSet rsp = new OdbcResultSet(this.connection, this, this.handle, this.resultSetType, this.resultSetConcurrency, this.resultSetHoldability);
			rsp.initialize();
			// An interceptor, when set, takes precedence over a wrapper; with neither, the plain
			// OdbcResultSet is used.
			if(this.connection.context.getResultSetInterceptor() != null) {
				this.resultSet = (ResultSet) ResultSetProxyFactory.createProxy(rsp, this.connection.context.getResultSetInterceptor(), this.connection.context.getInterceptorOptions());
			} else if(this.connection.context.getResultSetWrapper() != null) {
				this.resultSet = (ResultSet)ResultSetProxyFactory.createProxy(rsp, this.connection.context.getResultSetWrapper());
			} else {
				this.resultSet = rsp;
			}

			this.updateCount = -1;
			return true;
		} else {
			LongRef rowCount = new LongRef();
			this.checkError(OdbcSql.SQLRowCount(this.handle, rowCount));
			// The driver's row count is a long narrowed to int, so counts above Integer.MAX_VALUE
			// do not survive intact.
			this.updateCount = (int)rowCount.getValue();
			return false;
		}
	}

	public boolean execute(String sql) throws SQLException {
		this.checkOpen();
		this.closeResultSet();
		this.resultState = STATE_READY;
		// A null sql keeps the previously stored statement text, which is then executed again.
		if(sql != null) {
			this.sql = sql;
		}

		try {
			this.runDirect();
		} catch (SQLException e) {
			// The ODBC error is logged with its SQLSTATE and then rethrown unchanged.
			OdbcLogger.log(this, 0, String.format("ODBC Error [%s], %s",
					new Object[]{e.getSQLState(), e.getMessage()}), new Object[0]);
			throw e;
		}

		return this.handleResults();
	}

	public ResultSet getResultSet() throws SQLException {
		return this.resultSet;
	}

	public int getUpdateCount() throws SQLException {
		this.checkOpen();
		// Asks the driver for the column count on each call, so the answer follows the handle's
		// current result; a DONE state or any result columns give -1.
		return this.resultState != STATE_DONE && this.getResultColumnCount() == 0?this.updateCount:-1;
	}

	public boolean getMoreResults() throws SQLException {
		this.checkOpen();
		if(this.resultState == STATE_READY) {
			// If SQLMoreResults then throws, a statement that was READY is left DONE; otherwise
			// the assignment below overwrites this.
			this.resultState = STATE_DONE;
		}

		// A return of 0 (SQL_SUCCESS) or 1 (SQL_SUCCESS_WITH_INFO) means another result is ready.
		// Any other code that checkError lets through, such as SQL_NO_DATA, ends the sequence.
		short rc = this.checkError(OdbcSql.SQLMoreResults(this.handle));
		this.resultState = rc == OdbcSql.SQL_SUCCESS || rc == OdbcSql.SQL_SUCCESS_WITH_INFO?STATE_ACTIVE:STATE_DONE;
		this.resultSet = null;
		this.updateCount = -1;
		// True only when another result exists and it has columns; a further row-count result sets
		// updateCount and returns false.
		return this.resultState == STATE_ACTIVE && this.handleResults();
	}

	public void setFetchDirection(int direction) throws SQLException {
		this.checkOpen();
		// 1000, 1001 and 1002 are the JDBC FETCH_FORWARD, FETCH_REVERSE and FETCH_UNKNOWN values;
		// the direction is kept only in this field and is never sent to the driver.
		if(direction != 1000 && direction != 1001 && direction != 1002) {
			throw new SQLException("Invalid fetch direction value");
		} else {
			this.fetchDirection = direction;
		}
	}

	public int getFetchDirection() throws SQLException {
		this.checkOpen();
		return this.fetchDirection;
	}

	public void setFetchSize(int rows) throws SQLException {
		this.checkOpen();
	}

	public int getFetchSize() throws SQLException {
		this.checkOpen();
		// Reads driver attribute 27 for ODBC 3 or later and 9 before that; setFetchSize stores
		// nothing, so this reports only the driver's value.
		return this.getStatementAttribute(this.getODBCVersion() >= 3L?27:9);
	}

	public int getResultSetConcurrency() throws SQLException {
		this.checkOpen();
		// Reports the current result set's value, falling back to read-only rather than the
		// concurrency requested at construction; type and holdability follow the same pattern.
		return this.resultSet != null?this.resultSet.getConcurrency():ResultSet.CONCUR_READ_ONLY;
	}

	public int getResultSetType() throws SQLException {
		this.checkOpen();
		return this.resultSet != null?this.resultSet.getType():ResultSet.TYPE_FORWARD_ONLY;
	}

	public void addBatch(String sql) throws SQLException {
		this.batchSql.add(sql);
	}

	public void clearBatch() throws SQLException {
		this.batchSql.clear();
	}

	public int[] executeBatch() throws SQLException {
		this.checkOpen();
		this.closeResultSet();
		int count = this.batchSql.size();
		int[] iCounts = new int[count];
		LongRef rowCount = new LongRef();

		try {
			for(int i1 = 0; i1 < count; ++i1) {
				String sql = this.batchSql.get(i1);
				this.checkError(OdbcSql.SQLExecDirect(this.handle, sql, this.getCharset()));
				// Preset to -1 so that if the driver leaves it unchanged, the entry records -2,
				// which is JDBC's SUCCESS_NO_INFO; a count of 5 is stored as 5.
				rowCount.setValue(-1L);
				this.checkError(OdbcSql.SQLRowCount(this.handle, rowCount));
				iCounts[i1] = rowCount.getValue() >= 0L?(int)rowCount.getValue():-2;
				// Moves past any further results of this statement before the next one runs.
				this.getMoreResults();
			}
		} finally {
			// The queue is cleared even when a statement fails, and the exception then carries no
			// counts for the statements that did run.
			this.clearBatch();
		}

		return iCounts;
	}

	public Connection getConnection() throws SQLException {
		this.checkOpen();
		return this.connection;
	}

	public boolean getMoreResults(int current) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public ResultSet getGeneratedKeys() throws SQLException {
		throw new UnsupportedOperationException();
	}

	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public boolean execute(String sql, String[] columnNames) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public int getResultSetHoldability() throws SQLException {
		this.checkOpen();
		return this.resultSet != null?this.resultSet.getHoldability():ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	public boolean isClosed() throws SQLException {
		return this.closed;
	}

	public void setPoolable(boolean poolable) throws SQLException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public boolean isPoolable() throws SQLException {
		return false;
	}

	public void closeOnCompletion() throws SQLException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public boolean isCloseOnCompletion() throws SQLException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if(this.isWrapperFor(iface)) {
			// isWrapperFor only checks that this object is an instance of iface, so unwrap never
			// returns a different object.
			return (T)this;
		} else {
			throw new SQLException("unwrap failed");
		}
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	public void addWarning(SQLWarning warning) {
		if(this.warnings == null) {
			this.warnings = warning;
		} else {
			// SQLException.setNextException appends at the end of the chain, so warnings keep the
			// order they arrived in.
			this.warnings.setNextException(warning);
		}

	}

	public short checkError(short rc) throws SQLException {
		// OdbcSql.checkSQLError receives the return code, this owner and the ODBC version; a
		// negative code it returns is logged before being passed back.
		rc = OdbcSql.checkSQLError(rc, this, "", this.getODBCVersion());
		if(rc < 0) {
			OdbcLogger.log(this, 0, "ODBC error: " + rc, new Object[0]);
		}

		return rc;
	}

	public short checkError(short rc, String errMsg) throws SQLException {
		rc = OdbcSql.checkSQLError(rc, this, errMsg, this.getODBCVersion());
		if(rc < 0) {
			OdbcLogger.log(this, 0, "ODBC error: " + rc, new Object[0]);
		}

		return rc;
	}

	protected short checkHandleError(long hdl, short rc) throws SQLException {
		// Checks a code from another handle, passing that handle and the type value 4 instead of
		// this statement's own handle.
		rc = OdbcSql.checkSQLError(rc, (short)4, hdl, this, "", this.getODBCVersion());
		if(rc < 0) {
			OdbcLogger.log(this, 0, "ODBC error: " + rc, new Object[0]);
		}

		return rc;
	}

	public long getHandle() {
		return this.handle;
	}

	public short getHandleType() {
		return OdbcSql.SQL_HANDLE_STMT;
	}

	public Charset getCharset() {
		return this.connection.getCharset();
	}
}
