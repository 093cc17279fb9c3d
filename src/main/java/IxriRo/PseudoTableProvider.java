package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.TableInfo;

/**
 * A provider's own tables that the source does not list (DbOptions.PseudoTableProvider names the
 * class): the connection creates it, hands itself in, and PseudoTableDataAccess lists its tables
 * and columns beside the source's.
 */
public interface PseudoTableProvider {
  void setConnection(JdbcConnection connection);

  /** The pseudo tables in the given catalog and schema (null for any). */
  TableInfo[] getTables(String catalog, String schema) throws Exception;

  /** The columns of one pseudo table, or null when the name is not one of them. */
  ColumnInfo[] getColumns(String catalog, String schema, String table) throws Exception;
}
