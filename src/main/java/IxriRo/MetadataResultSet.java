package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.ResultSetBase;

import java.util.Vector;

/**
 * A result the driver builds itself from columns and rows held in memory (the CACHE statement's
 * status row), with the count of rows the statement changed.
 */
public class MetadataResultSet extends ResultSetBase {
  private int rowsAffected = -1;

  public MetadataResultSet(JdbcConnection connection, ColumnInfo[] columns, Vector<Vector> rows) {
    super(new EmptyResultFactory(connection, null).create(columns, rows).getResultSet());
  }

  public void setRowsAffected(int rowsAffected) {
    this.rowsAffected = rowsAffected;
  }

  @Override
  public int getRowsAffected() {
    return rowsAffected;
  }

  /** Positions the result before its first row. */
  public void open() throws Exception {
    a.absolute(-1);
  }
}
