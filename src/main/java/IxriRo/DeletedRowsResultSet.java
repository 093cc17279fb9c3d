package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.ResultSetBase;

/**
 * The rows of a result that also reports deleted rows: each row gets the deleted flag column
 * (_cdatasync_deleted), true when the row's deleteColumn holds a true value. The flags, batching
 * and strategy are kept for the transfer that removes or flags those rows.
 */
public class DeletedRowsResultSet extends ResultSetBase {
  private final String deleteColumn;
  private final int deleteFlags;
  private final boolean useBatches;
  private final boolean flagColumn;
  private final int deleteStrategy;
  private ColumnInfo[] metadata;
  private int deleteIndex = -1;

  public DeletedRowsResultSet(IResultSet rows, String deleteColumn, int deleteFlags, boolean useBatches,
      boolean flagColumn, int deleteStrategy) {
    super(rows);
    this.deleteColumn = deleteColumn;
    this.deleteFlags = deleteFlags;
    this.useBatches = useBatches;
    this.flagColumn = flagColumn;
    this.deleteStrategy = deleteStrategy;
  }

  public int getDeleteFlags() {
    return deleteFlags;
  }

  public boolean isUseBatches() {
    return useBatches;
  }

  public int getDeleteStrategy() {
    return deleteStrategy;
  }

  @Override
  public ColumnInfo[] getMetadata() throws Exception {
    if (metadata == null) {
      ColumnInfo[] inner = a.getMetadata();
      for (int i = 0; i < inner.length; i++) {
        if (inner[i].getColumnName() != null && inner[i].getColumnName().equalsIgnoreCase(deleteColumn)) {
          deleteIndex = i;
        }
      }
      metadata = inner;
      if (flagColumn) {
        metadata = java.util.Arrays.copyOf(inner, inner.length + 1);
        metadata[inner.length] = new ColumnInfo(CachedStatement.DELETED_FLAG_COLUMN, java.sql.Types.BOOLEAN, 1);
      }
    }
    return metadata;
  }

  @Override
  public int getColumnCount() {
    return a.getColumnCount() + (flagColumn ? 1 : 0);
  }

  @Override
  public Object getValue(int column) throws Exception {
    return column == a.getColumnCount() && flagColumn ? isDeleted() : a.getValue(column);
  }

  @Override
  public Object getValue(int column, int expectedType) throws Exception {
    return column == a.getColumnCount() && flagColumn ? isDeleted() : a.getValue(column, expectedType);
  }

  private Boolean isDeleted() throws Exception {
    getMetadata();
    if (deleteIndex < 0) {
      return Boolean.FALSE;
    }
    Object v = a.getValue(deleteIndex);
    return v instanceof Boolean ? (Boolean) v : Boolean.valueOf(StringUtils.toBoolean(v == null ? null : v.toString(), false));
  }
}
