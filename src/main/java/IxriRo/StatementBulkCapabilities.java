package IxriRo;

import cdata.sql.SqlStatement;

/**
 * A provider's customized capabilities (DbOptions.CustomizedCapabilities) that choose the bulk
 * operations (BULK_INSERT, BULK_UPDATE...) for a statement, not only for its table.
 */
public interface StatementBulkCapabilities extends BulkOperationProvider
{
  String[] getBulkOperationsForStatement(JdbcConnection connection, SqlStatement statement, String catalog, String schema, String table);
}
