package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.ResultSetBase;

/**
 * The rows of a SoftDelete cache: each live row with the deleted flag column
 * (_cdatasync_deleted) false, so rows missing later can be flagged instead of removed.
 */
public class SoftDeleteResultSet extends ResultSetBase {
  private ColumnInfo[] metadata;

  public SoftDeleteResultSet(IResultSet rows) {
    super(rows);
  }

  @Override
  public ColumnInfo[] getMetadata() throws Exception {
    if (metadata == null) {
      ColumnInfo[] inner = a.getMetadata();
      metadata = java.util.Arrays.copyOf(inner, inner.length + 1);
      metadata[inner.length] = new ColumnInfo(CachedStatement.DELETED_FLAG_COLUMN, java.sql.Types.BOOLEAN, 1);
    }
    return metadata;
  }

  @Override
  public int getColumnCount() {
    return a.getColumnCount() + 1;
  }

  @Override
  public Object getValue(int column) throws Exception {
    return column == a.getColumnCount() ? Boolean.FALSE : a.getValue(column);
  }

  @Override
  public Object getValue(int column, int expectedType) throws Exception {
    return column == a.getColumnCount() ? Boolean.FALSE : a.getValue(column, expectedType);
  }
}
