package cdata.sql;

/**
 * A layer of the data access chain that hands every call on to the next layer; subclasses
 * override the calls they change.
 */
public abstract class ProxyIDataAccess implements IDataAccess {
	protected IDataConnection connection;
	protected IDataAccess dataAccess;

	public ProxyIDataAccess(IDataConnection connection, IDataAccess dataAccess) {
		this.connection = connection;
		this.dataAccess = dataAccess;
	}

	@Override
	public IDataAccess getNext() throws Exception {
		return dataAccess;
	}

	@Override
	public boolean getAutoCommit() throws Exception {
		return dataAccess.getAutoCommit();
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws Exception {
		dataAccess.setAutoCommit(autoCommit);
	}

	@Override
	public void beginTransaction() throws Exception {
		dataAccess.beginTransaction();
	}

	@Override
	public void commitTransaction() throws Exception {
		dataAccess.commitTransaction();
	}

	@Override
	public void rollbackTransaction() throws Exception {
		dataAccess.rollbackTransaction();
	}

	@Override
	public int getIsolationLevel() throws Exception {
		return dataAccess.getIsolationLevel();
	}

	@Override
	public void setIsolationLevel(int level) throws Exception {
		dataAccess.setIsolationLevel(level);
	}

	@Override
	public void cancelQuery(IDataStatement statement) throws Exception {
		dataAccess.cancelQuery(statement);
	}

	@Override
	public void reset() throws Exception {
		dataAccess.reset();
	}

	@Override
	public CatalogInfo[] getCatalogs() throws Exception {
		return dataAccess.getCatalogs();
	}

	@Override
	public SchemaInfo[] getSchemas(String catalog) throws Exception {
		return dataAccess.getSchemas(catalog);
	}

	@Override
	public TableInfo[] getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws Exception {
		return dataAccess.getTables(catalog, schemaPattern, tableNamePattern, types);
	}

	@Override
	public ColumnInfo[] getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws Exception {
		return dataAccess.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
	}

	@Override
	public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
		return dataAccess.getPrimaryKeys(catalog, schema, table);
	}

	@Override
	public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int scope) throws Exception {
		return dataAccess.getForeignKeys(catalog, schema, table, scope);
	}

	@Override
	public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
		return dataAccess.getIndexes(catalog, schema, table);
	}

	@Override
	public SpInfo[] getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws Exception {
		return dataAccess.getProcedures(catalog, schemaPattern, procedureNamePattern);
	}

	@Override
	public SpParameterInfo[] getProcedureParameters(String catalog, String schemaPattern, String procedureNamePattern) throws Exception {
		return dataAccess.getProcedureParameters(catalog, schemaPattern, procedureNamePattern);
	}

	@Override
	public SpInfo[] getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws Exception {
		return dataAccess.getFunctions(catalog, schemaPattern, functionNamePattern);
	}

	@Override
	public SpParameterInfo[] getFunctionParameters(String catalog, String schemaPattern, String functionNamePattern) throws Exception {
		return dataAccess.getFunctionParameters(catalog, schemaPattern, functionNamePattern);
	}

	@Override
	public IDataStatement createStatement(SQLQuery query) throws Exception {
		return dataAccess.createStatement(query);
	}

	@Override
	public PreparedResult prepareQuery(IDataStatement statement) throws Exception {
		return dataAccess.prepareQuery(statement);
	}

	@Override
	public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection parameters, int fetchPolicy) throws Exception {
		return dataAccess.executeQuery(statement, parameters, fetchPolicy);
	}

	@Override
	public void testConnection() throws Exception {
		dataAccess.testConnection();
	}

	@Override
	public void connect() throws Exception {
		dataAccess.connect();
	}

	@Override
	public void disconnect() throws Exception {
		dataAccess.disconnect();
	}
}
