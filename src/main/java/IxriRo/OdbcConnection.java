package IxriRo;

import cdata.jdbc.jdbcodbc.LongRef;
import cdata.jdbc.jdbcodbc.OdbcSql;
import cdata.jdbc.jdbcodbc.StringRef;

import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A JDBC Connection over one ODBC connection handle, opened with SQLDriverConnect on an ODBC
 * connection string (DSN=...; or DRIVER=...;...). Besides the driver's keys, the string may carry
 * charset (how strings are passed, default UTF-8; a UTF-16 charset selects the W entry points),
 * stringmode (1: column attributes through the W entry point) and ignoretypes; the driver
 * ignores keys it does not know.
 */
public class OdbcConnection implements Connection, OdbcHandleOwner {
	/** Logging and result set hooks of the statements of this connection. */
	public static class Context {
		private Object resultSetInterceptor;
		private Object interceptorOptions;
		private Object resultSetWrapper;

		/** Writes to the DriverManager log writer when one is set. */
		public void log(int level, String message) {
			PrintWriter writer = DriverManager.getLogWriter();
			if (writer != null) {
				writer.println("[" + level + "] " + message);
			}
		}

		public ResultSetProxyFactory.Interceptor getResultSetInterceptor() {
			return (ResultSetProxyFactory.Interceptor) resultSetInterceptor;
		}

		public Object getInterceptorOptions() {
			return interceptorOptions;
		}

		@SuppressWarnings("unchecked")
		public java.util.function.Function<ResultSet, ResultSet> getResultSetWrapper() {
			return (java.util.function.Function<ResultSet, ResultSet>) resultSetWrapper;
		}
	}

	/** The keys of the connection string, case-insensitive. */
	public static class Settings {
		private static final AtomicInteger ids = new AtomicInteger();
		private final String connectionId = String.valueOf(ids.incrementAndGet());
		private final Map<String, String> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		Settings(String connectionString) {
			for (String part : connectionString.split(";")) {
				int eq = part.indexOf('=');
				if (eq > 0) {
					properties.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
				}
			}
		}

		public String getConnectionId() {
			return connectionId;
		}

		public String getConnectionProperty(String name) {
			return properties.get(name);
		}
	}

	final Context context = new Context();
	final Settings settings;
	private long env;
	private long dbc;
	private long odbcVersion = 3;
	private final Charset charset;
	private final int stringMode;
	private boolean autoCommit = true;
	private int isolation = TRANSACTION_NONE;
	private boolean closed;
	private SQLWarning warnings;

	public OdbcConnection(String connectionString) throws SQLException {
		settings = new Settings(connectionString);
		String cs = settings.getConnectionProperty("charset");
		charset = cs == null ? StandardCharsets.UTF_8 : Charset.forName(cs);
		String mode = settings.getConnectionProperty("stringmode");
		stringMode = mode == null ? 0 : Integer.parseInt(mode);
		LongRef ref = new LongRef();
		OdbcSql.checkSQLError(OdbcSql.SQLAllocHandle(OdbcSql.SQL_HANDLE_ENV, 0L, ref), OdbcSql.SQL_HANDLE_ENV, 0L, this, "SQLAllocHandle", 3);
		env = ref.getValue();
		try {
			// SQL_ATTR_ODBC_VERSION (200) = SQL_OV_ODBC3
			OdbcSql.checkSQLError(OdbcSql.SQLSetEnvAttrAsInt(env, 200, 3), OdbcSql.SQL_HANDLE_ENV, env, this, "", 3);
			OdbcSql.checkSQLError(OdbcSql.SQLAllocHandle(OdbcSql.SQL_HANDLE_DBC, env, ref), OdbcSql.SQL_HANDLE_ENV, env, this, "", 3);
			dbc = ref.getValue();
			checkError(OdbcSql.SQLDriverConnect(dbc, connectionString, charset));
		} catch (SQLException e) {
			release();
			throw e;
		}
		// SQL_DRIVER_ODBC_VER (77): "03.00" and the like.
		StringRef version = new StringRef();
		if (OdbcSql.SQLGetInfoAsString(dbc, 77, version, charset) >= 0 && version.getValue() != null && version.getValue().length() >= 2) {
			odbcVersion = Long.parseLong(version.getValue().substring(0, 2));
		}
	}

	private void release() {
		if (dbc != 0L) {
			OdbcSql.SQLFreeHandle(OdbcSql.SQL_HANDLE_DBC, dbc);
			dbc = 0L;
		}
		if (env != 0L) {
			OdbcSql.SQLFreeHandle(OdbcSql.SQL_HANDLE_ENV, env);
			env = 0L;
		}
	}

	short checkError(short rc) throws SQLException {
		return OdbcSql.checkSQLError(rc, this, "", odbcVersion);
	}

	public long getHandle() {
		return dbc;
	}

	public short getHandleType() {
		return OdbcSql.SQL_HANDLE_DBC;
	}

	public void addWarning(SQLWarning warning) {
		if (warnings == null) {
			warnings = warning;
		} else {
			warnings.setNextWarning(warning);
		}
	}

	public long getOdbcVersion() {
		return odbcVersion;
	}

	public Charset getCharset() {
		return charset;
	}

	public int getStringMode() {
		return stringMode;
	}

	private void checkOpen() throws SQLException {
		if (closed) {
			throw new SQLException("Connection is closed", "08003");
		}
	}

	long allocStatementHandle() throws SQLException {
		checkOpen();
		LongRef ref = new LongRef();
		checkError(OdbcSql.SQLAllocHandle(OdbcSql.SQL_HANDLE_STMT, dbc, ref));
		return ref.getValue();
	}

	void freeStatementHandle(long handle) throws SQLException {
		OdbcSql.checkSQLError(OdbcSql.SQLFreeHandle(OdbcSql.SQL_HANDLE_STMT, handle), OdbcSql.SQL_HANDLE_STMT, handle, this, "", odbcVersion);
	}

	public Statement createStatement() throws SQLException {
		return new OdbcStatement(this);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return new OdbcStatement(this, resultSetType, resultSetConcurrency);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return new OdbcStatement(this, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	/** SQL_ATTR_AUTOCOMMIT (102): 1 on, 0 off. */
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		checkOpen();
		checkError(OdbcSql.SQLSetConnectAttrAsInt(dbc, 102, autoCommit ? 1 : 0));
		this.autoCommit = autoCommit;
	}

	public boolean getAutoCommit() throws SQLException {
		checkOpen();
		return autoCommit;
	}

	public void commit() throws SQLException {
		checkOpen();
		checkError(OdbcSql.SQLEndTran(OdbcSql.SQL_HANDLE_DBC, dbc, (short) 0));
	}

	public void rollback() throws SQLException {
		checkOpen();
		checkError(OdbcSql.SQLEndTran(OdbcSql.SQL_HANDLE_DBC, dbc, (short) 1));
	}

	/** SQL_ATTR_TXN_ISOLATION (108): ODBC's SQL_TXN_* values are those of java.sql.Connection. */
	public void setTransactionIsolation(int level) throws SQLException {
		checkOpen();
		checkError(OdbcSql.SQLSetConnectAttrAsInt(dbc, 108, level));
		isolation = level;
	}

	public int getTransactionIsolation() throws SQLException {
		return isolation;
	}

	/** An SQLGetInfo string such as SQL_IDENTIFIER_QUOTE_CHAR (29). */
	public String getInfo(int infoType) throws SQLException {
		checkOpen();
		StringRef value = new StringRef();
		checkError(OdbcSql.SQLGetInfoAsString(dbc, infoType, value, charset));
		return value.getValue();
	}

	/**
	 * Disconnects and frees the connection and environment handles; a second close does nothing.
	 * An open transaction (auto-commit off) is rolled back first, as SQLDisconnect refuses one.
	 */
	public void close() throws SQLException {
		if (!closed) {
			closed = true;
			try {
				if (!autoCommit) {
					OdbcSql.SQLEndTran(OdbcSql.SQL_HANDLE_DBC, dbc, (short) 1);
				}
				checkError(OdbcSql.SQLDisconnect(dbc));
			} finally {
				release();
			}
		}
	}

	public boolean isClosed() throws SQLException {
		return closed;
	}

	public SQLWarning getWarnings() throws SQLException {
		return warnings;
	}

	public void clearWarnings() throws SQLException {
		warnings = null;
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
		return new SQLFeatureNotSupportedException("Not supported by the ODBC connection");
	}

	// The rest of java.sql.Connection is not supported.
	public void abort(Executor executor) throws SQLException { throw unsupported(); }
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw unsupported(); }
	public Blob createBlob() throws SQLException { throw unsupported(); }
	public Clob createClob() throws SQLException { throw unsupported(); }
	public NClob createNClob() throws SQLException { throw unsupported(); }
	public SQLXML createSQLXML() throws SQLException { throw unsupported(); }
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw unsupported(); }
	public String getCatalog() throws SQLException { throw unsupported(); }
	public Properties getClientInfo() throws SQLException { throw unsupported(); }
	public String getClientInfo(String name) throws SQLException { throw unsupported(); }
	public int getHoldability() throws SQLException { throw unsupported(); }
	public DatabaseMetaData getMetaData() throws SQLException { throw unsupported(); }
	public int getNetworkTimeout() throws SQLException { throw unsupported(); }
	public String getSchema() throws SQLException { throw unsupported(); }
	public Map<String, Class<?>> getTypeMap() throws SQLException { throw unsupported(); }
	public boolean isReadOnly() throws SQLException { throw unsupported(); }
	public boolean isValid(int timeout) throws SQLException { throw unsupported(); }
	public String nativeSQL(String sql) throws SQLException { throw unsupported(); }
	public CallableStatement prepareCall(String sql) throws SQLException { throw unsupported(); }
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { throw unsupported(); }
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw unsupported(); }
	public PreparedStatement prepareStatement(String sql) throws SQLException { throw unsupported(); }
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { throw unsupported(); }
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { throw unsupported(); }
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { throw unsupported(); }
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw unsupported(); }
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { throw unsupported(); }
	public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw unsupported(); }
	public void rollback(Savepoint savepoint) throws SQLException { throw unsupported(); }
	public void setCatalog(String catalog) throws SQLException { throw unsupported(); }
	public void setClientInfo(Properties properties) throws SQLClientInfoException { throw new SQLClientInfoException(); }
	public void setClientInfo(String name, String value) throws SQLClientInfoException { throw new SQLClientInfoException(); }
	public void setHoldability(int holdability) throws SQLException { throw unsupported(); }
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw unsupported(); }
	public void setReadOnly(boolean readOnly) throws SQLException { throw unsupported(); }
	public Savepoint setSavepoint() throws SQLException { throw unsupported(); }
	public Savepoint setSavepoint(String name) throws SQLException { throw unsupported(); }
	public void setSchema(String schema) throws SQLException { throw unsupported(); }
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
}
