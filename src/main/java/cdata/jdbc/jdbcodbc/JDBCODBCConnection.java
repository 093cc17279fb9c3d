package cdata.jdbc.jdbcodbc;

import IxriRo.JdbcConnection;
import IxriRo.SqlErrors;

import java.sql.*;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The java.sql.Connection of the driver over the engine's JdbcConnection: the URL's properties and
 * the given ones are set on it, then it is opened; statements run through the engine.
 */
public class JDBCODBCConnection implements Connection {
	final JdbcConnection session;
	private final String url;
	private boolean closed;

	JDBCODBCConnection(String url, String connectionString, Properties info) throws SQLException {
		this.url = url;
		session = new JdbcConnection(connectionString);
		try {
			Properties properties = parse(connectionString, info);
			for (String name : properties.stringPropertyNames()) {
				session.setProperty(name, properties.getProperty(name));
			}
			session.open();
		} catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * "name=value;..." with the given properties after it; a value may be quoted with ' or " or put
	 * in braces when it holds ';'.
	 */
	static Properties parse(String connectionString, Properties info) {
		Properties properties = new Properties();
		StringBuilder part = new StringBuilder();
		char quote = 0;
		for (int i = 0; i <= connectionString.length(); i++) {
			char c = i < connectionString.length() ? connectionString.charAt(i) : ';';
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				} else {
					part.append(c);
				}
			} else if (c == '\'' || c == '"' || c == '{') {
				quote = c == '{' ? '}' : c;
			} else if (c == ';') {
				int eq = part.indexOf("=");
				if (eq > 0) {
					properties.setProperty(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
				}
				part.setLength(0);
			} else {
				part.append(c);
			}
		}
		if (info != null) {
			for (String name : info.stringPropertyNames()) {
				properties.setProperty(name, info.getProperty(name));
			}
		}
		return properties;
	}

	static SQLException toSqlException(Exception e) {
		return e instanceof SQLException ? (SQLException) e : SqlErrors.toSqlException(e);
	}

	String getURL() {
		return url;
	}

	private void checkOpen() throws SQLException {
		if (closed) {
			throw new SQLException("Connection is closed", "08003");
		}
	}

	public Statement createStatement() throws SQLException {
		checkOpen();
		return new JDBCODBCStatement(this, null);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return createStatement();
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return createStatement();
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		checkOpen();
		return new JDBCODBCStatement(this, sql);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return prepareStatement(sql);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return prepareStatement(sql);
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		checkOpen();
		return new JDBCODBCDatabaseMetaData(this);
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		checkOpen();
		try {
			session.setAutoCommit(autoCommit);
		} catch (Exception e) {
			throw toSqlException(e);
		}
	}

	public boolean getAutoCommit() throws SQLException {
		checkOpen();
		try {
			return session.getAutoCommit();
		} catch (Exception e) {
			throw toSqlException(e);
		}
	}

	public void commit() throws SQLException {
		checkOpen();
		try {
			session.commitTransaction();
		} catch (Exception e) {
			throw toSqlException(e);
		}
	}

	public void rollback() throws SQLException {
		checkOpen();
		try {
			session.rollbackTransaction();
		} catch (Exception e) {
			throw toSqlException(e);
		}
	}

	public void setTransactionIsolation(int level) throws SQLException {
		checkOpen();
		try {
			session.setIsolationLevel(level);
		} catch (Exception e) {
			throw toSqlException(e);
		}
	}

	public int getTransactionIsolation() throws SQLException {
		checkOpen();
		try {
			return session.getIsolationLevel();
		} catch (Exception e) {
			throw toSqlException(e);
		}
	}

	public String getCatalog() throws SQLException {
		return session.getCatalogName();
	}

	public void setCatalog(String catalog) throws SQLException {
		try {
			session.setCatalog(catalog);
		} catch (Exception e) {
			throw toSqlException(e);
		}
	}

	public String getSchema() throws SQLException {
		return session.getSchemaName();
	}

	/** Disconnects the engine's connection; a second close does nothing. */
	public void close() throws SQLException {
		if (!closed) {
			closed = true;
			try {
				session.disconnect();
			} catch (Exception e) {
				throw toSqlException(e);
			}
		}
	}

	public boolean isClosed() {
		return closed;
	}

	public boolean isValid(int timeout) throws SQLException {
		if (closed) {
			return false;
		}
		try {
			session.checkConnection();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public String nativeSQL(String sql) {
		return sql;
	}

	public SQLWarning getWarnings() {
		return null;
	}

	public void clearWarnings() {
	}

	public boolean isReadOnly() {
		return false;
	}

	public int getHoldability() {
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

	static SQLException unsupported() {
		return new SQLFeatureNotSupportedException("Not supported by the driver");
	}

	// The rest of java.sql.Connection is not supported.
	public void abort(Executor executor) throws SQLException { throw unsupported(); }
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw unsupported(); }
	public Blob createBlob() throws SQLException { throw unsupported(); }
	public Clob createClob() throws SQLException { throw unsupported(); }
	public NClob createNClob() throws SQLException { throw unsupported(); }
	public SQLXML createSQLXML() throws SQLException { throw unsupported(); }
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw unsupported(); }
	public Properties getClientInfo() throws SQLException { throw unsupported(); }
	public String getClientInfo(String name) throws SQLException { throw unsupported(); }
	public int getNetworkTimeout() throws SQLException { throw unsupported(); }
	public Map<String, Class<?>> getTypeMap() throws SQLException { throw unsupported(); }
	public CallableStatement prepareCall(String sql) throws SQLException { throw unsupported(); }
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { throw unsupported(); }
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw unsupported(); }
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { throw unsupported(); }
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { throw unsupported(); }
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { throw unsupported(); }
	public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw unsupported(); }
	public void rollback(Savepoint savepoint) throws SQLException { throw unsupported(); }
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
