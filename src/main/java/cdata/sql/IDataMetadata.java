package cdata.sql;

/**
 * The metadata that statement rewriting and execution look up: tables, views, their columns and
 * procedure parameters.
 */
public interface IDataMetadata {
	ColumnInfo[] getColumnMetadata(String catalog, String schema, String table) throws Exception;

	TableInfo[] getTableMetadata(String catalog, String schema, String table) throws Exception;

	TableInfo[] getViewMetadata(String catalog, String schema, String view) throws Exception;

	SpParameterInfo[] getProcedureParameterMetadata(String catalog, String schema, String procedure) throws Exception;
}
