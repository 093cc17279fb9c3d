package cdata.sql;

/**
 * One layer of the data access chain: transactions, metadata, statements and queries. Each layer
 * may hand on to the next one.
 */
public interface IDataAccess {
	boolean getAutoCommit() throws Exception;

	void setAutoCommit(boolean autoCommit) throws Exception;

	void beginTransaction() throws Exception;

	void commitTransaction() throws Exception;

	void rollbackTransaction() throws Exception;

	IDataAccess getNext() throws Exception;

	int getIsolationLevel() throws Exception;

	void setIsolationLevel(int level) throws Exception;

	void cancelQuery(IDataStatement statement) throws Exception;

	void reset() throws Exception;

	CatalogInfo[] getCatalogs() throws Exception;

	SchemaInfo[] getSchemas(String catalog) throws Exception;

	TableInfo[] getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws Exception;

	ColumnInfo[] getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws Exception;

	PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception;

	ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int scope) throws Exception;

	IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception;

	SpInfo[] getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws Exception;

	SpParameterInfo[] getProcedureParameters(String catalog, String schemaPattern, String procedureNamePattern) throws Exception;

	SpInfo[] getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws Exception;

	SpParameterInfo[] getFunctionParameters(String catalog, String schemaPattern, String functionNamePattern) throws Exception;

	IDataStatement createStatement(SQLQuery query) throws Exception;

	PreparedResult prepareQuery(IDataStatement statement) throws Exception;

	IResultSet executeQuery(IDataStatement statement, QueryParameterCollection parameters, int fetchPolicy) throws Exception;

	void testConnection() throws Exception;

	void connect() throws Exception;

	void disconnect() throws Exception;
}
