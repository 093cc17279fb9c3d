/*
 * Contract that returns column names for a table identified by catalog, schema and name.
 */
package WelvaLor;

import cdata.sql.SqlStatement;

public interface ColumnNameResolver
{
    java.lang.String[] resolveNames(ConnectionSettings connectionSettings, SqlStatement query, String tableCatalog, String tableSchema, String tableName);
}
