package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.SqlColumn;
import cdata.sql.SqlStatement;

import java.sql.Types;
import java.util.Hashtable;
import java.util.List;

/**
 * The result of SELECT ... FROM LAST: the rows that the last statement returned, read through the
 * query's select list (each column by name). A column's type is the table's, where the metadata of
 * the table is known, else text.
 */
class ResultSetCursor implements IResultSet {
  private final SqlStatement statement;
  private final List<ResultRow> rows;
  private Hashtable<String, ColumnInfoList> metadataByTable;
  private ColumnInfo[] columns;
  private int index = -1;

  public ResultSetCursor(JdbcConnection connection, SqlStatement statement, List<ResultRow> rows) {
    this.statement = statement;
    this.rows = rows;
  }

  public void setMetadataByTable(Hashtable<String, ColumnInfoList> metadataByTable) {
    this.metadataByTable = metadataByTable;
  }

  public ColumnInfo[] getMetadata() throws Exception {
    if (columns == null) {
      String table = statement.getTableName();
      ColumnInfoList known = metadataByTable == null || table == null ? null : metadataByTable.get(table.toLowerCase());
      columns = new ColumnInfo[statement.getColumns().size()];
      for (int i = 0; i < columns.length; i++) {
        SqlColumn column = statement.getColumns().get(i);
        ColumnInfo info = known == null ? null : known.findColumnInfo(null, column.getColumnName());
        columns[i] = info != null ? info : new ColumnInfo(column.getColumnName(), Types.VARCHAR, 0);
      }
    }
    return columns;
  }

  public boolean next() {
    index = Math.min(index + 1, rows.size());
    return index < rows.size();
  }

  public boolean previous() {
    index = Math.max(index - 1, -1);
    return index >= 0;
  }

  /** Rows count from 0; -1 is before the first row. */
  public boolean absolute(int row) {
    index = Math.min(Math.max(row, -1), rows.size());
    return row >= -1 && row < rows.size();
  }

  public Object getValue(int column) throws Exception {
    return rows.get(index).getValue(getMetadata()[column].getColumnName());
  }

  public Object getValue(int column, int expectedType) throws Exception {
    return getValue(column);
  }

  public int getColumnCount() {
    return statement.getColumns().size();
  }

  public int getRowsAffected() {
    return -1;
  }

  public void close() {
  }

  public void addNextPageWatcher(INextPageWatcher watcher) {
  }
}
