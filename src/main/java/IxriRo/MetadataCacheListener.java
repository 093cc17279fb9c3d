package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlTable;
import cdata.sql.TableInfo;

/**
 * Hears the metadata that the connection learns (tables and their columns), framed by
 * onStart/onEnd; the metadata cache layers implement it and the connection's CompositeListener
 * forwards to each of them.
 */
public interface MetadataCacheListener {
  void onTableInfo(TableInfo info) throws Exception;

  void notifyColumns(SqlTable table, ColumnInfo[] columns) throws Exception;

  void onStart() throws Exception;

  void onEnd() throws Exception;

  void onTable(SqlTable table) throws Exception;
}
