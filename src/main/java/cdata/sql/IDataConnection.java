package cdata.sql;

import java.util.List;

/**
 * The connection as the engine sees it: its properties and options, its metadata, its logger,
 * and the functions and query evaluation it provides.
 */
public interface IDataConnection {
	String getConnectionProperty(String name);

	void setConnectionProperty(String name, String value) throws Exception;

	List<String> listConnectionPropertyNames();

	String getCatalogName();

	String getSchemaName();

	CatalogInfo[] getCatalogs() throws Exception;

	SchemaInfo[] getSchemas(String catalog) throws Exception;

	TableInfo[] getTables(String catalog, String schema, String tableNamePattern) throws Exception;

	TableInfo[] getViews(String catalog, String schema, String viewNamePattern) throws Exception;

	ColumnInfo[] getColumns(String catalog, String schema, String table) throws Exception;

	SpInfo[] getProcedures(String catalogName, String schemaPattern, String procedureNamePattern) throws Exception;

	SpParameterInfo[] getProcedureParameters(String catalogName, String schemaPattern, String procedureName) throws Exception;

	Object getDbOption(DbOptions option);

	boolean getBooleanOption(DbOptions option, boolean defaultValue);

	boolean isSupported(String operation);

	void registerFunction(IFunction function);

	IFunctionResolver getFunctionResolver(SqlStatement statement);

	ILogger getLogger();

	IQueryEvaluation getQueryEvaluation() throws Exception;
}
