package IxriRo;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.PreparedResult;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.TableInfo;

/**
 * The link from an execution layer (ExecModel and its operators) to the next access point of the
 * chain. Every IDataAccess call goes to the next access point; with none, the call fails with
 * "Feature is not supported." and the caller is expected to answer itself.
 */
public class ChainAccess implements IDataAccess {
	private final IDataConnection connection;
	private final IDataAccess next;

	public ChainAccess(IDataConnection connection, IDataAccess next) {
		this.connection = connection;
		this.next = next;
	}

	public IDataConnection getConnection() {
		return connection;
	}

	public IDataAccess getNextAccess() {
		return next;
	}

	public boolean hasNextAccess() {
		return next != null;
	}

	/**
	 * With no next access point nothing can run a query that the execution layer hands on.
	 */
	public boolean rejectsUnsupportedQueries() {
		return next == null;
	}

	private IDataAccess next() throws Exception {
		if (next == null)
			throw DriverErrors.toDriverException(new cdata.sql.ErrorRecord("Feature is not supported."));
		return next;
	}

	@Override
	public boolean getAutoCommit() throws Exception {
		return next().getAutoCommit();
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws Exception {
		next().setAutoCommit(autoCommit);
	}

	@Override
	public void beginTransaction() throws Exception {
		next().beginTransaction();
	}

	@Override
	public void commitTransaction() throws Exception {
		next().commitTransaction();
	}

	@Override
	public void rollbackTransaction() throws Exception {
		next().rollbackTransaction();
	}

	@Override
	public IDataAccess getNext() {
		return next;
	}

	@Override
	public int getIsolationLevel() throws Exception {
		return next().getIsolationLevel();
	}

	@Override
	public void setIsolationLevel(int level) throws Exception {
		next().setIsolationLevel(level);
	}

	@Override
	public void cancelQuery(IDataStatement statement) throws Exception {
		next().cancelQuery(statement);
	}

	@Override
	public void reset() throws Exception {
		next().reset();
	}

	@Override
	public CatalogInfo[] getCatalogs() throws Exception {
		return next().getCatalogs();
	}

	@Override
	public SchemaInfo[] getSchemas(String catalog) throws Exception {
		return next().getSchemas(catalog);
	}

	@Override
	public TableInfo[] getTables(String catalog, String schema, String table, String[] types) throws Exception {
		return next().getTables(catalog, schema, table, types);
	}

	@Override
	public ColumnInfo[] getColumns(String catalog, String schema, String table, String column) throws Exception {
		return next().getColumns(catalog, schema, table, column);
	}

	@Override
	public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
		return next().getPrimaryKeys(catalog, schema, table);
	}

	@Override
	public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int scope) throws Exception {
		return next().getForeignKeys(catalog, schema, table, scope);
	}

	@Override
	public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
		return next().getIndexes(catalog, schema, table);
	}

	@Override
	public SpInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception {
		return next().getProcedures(catalog, schema, procedure);
	}

	@Override
	public SpParameterInfo[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception {
		return next().getProcedureParameters(catalog, schema, procedure);
	}

	@Override
	public SpInfo[] getFunctions(String catalog, String schema, String function) throws Exception {
		return next().getFunctions(catalog, schema, function);
	}

	@Override
	public SpParameterInfo[] getFunctionParameters(String catalog, String schema, String function) throws Exception {
		return next().getFunctionParameters(catalog, schema, function);
	}

	@Override
	public IDataStatement createStatement(SQLQuery query) throws Exception {
		return next().createStatement(query);
	}

	@Override
	public PreparedResult prepareQuery(IDataStatement statement) throws Exception {
		return next().prepareQuery(statement);
	}

	@Override
	public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection parameters, int fetchPolicy) throws Exception {
		return next().executeQuery(statement, parameters, fetchPolicy);
	}

	@Override
	public void testConnection() throws Exception {
		next().testConnection();
	}

	@Override
	public void connect() throws Exception {
		if (next != null)
			next.connect();
	}

	@Override
	public void disconnect() throws Exception {
		if (next != null)
			next.disconnect();
	}
}
