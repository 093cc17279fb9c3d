package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.ResultSetBase;

import java.util.Date;

/**
 * The outermost layer of a CACHE transfer: keeps the latest date/time value among the rows the
 * transfer has read (LAST_RECORD_MAX_TIME of the CACHE result).
 */
public class CacheRowSetWrapper extends ResultSetBase {
  private final ExecutionOptions options;
  private int[] timeColumns;
  private Date lastRecordMaxTime;

  public CacheRowSetWrapper(IResultSet rows, ExecutionOptions options) {
    super(rows);
    this.options = options;
  }

  @Override
  public boolean next() throws Exception {
    if (!a.next()) {
      return false;
    }
    if (timeColumns == null) {
      ColumnInfo[] columns = a.getMetadata();
      int n = 0;
      int[] found = new int[columns.length];
      for (int i = 0; i < columns.length; i++) {
        int t = columns[i].getDataType();
        if (t == java.sql.Types.TIMESTAMP || t == java.sql.Types.DATE || t == java.sql.Types.TIMESTAMP_WITH_TIMEZONE) {
          found[n++] = i;
        }
      }
      timeColumns = java.util.Arrays.copyOf(found, n);
    }
    for (int i : timeColumns) {
      Object v = a.getValue(i);
      if (v instanceof Date && (lastRecordMaxTime == null || ((Date) v).after(lastRecordMaxTime))) {
        lastRecordMaxTime = (Date) v;
      }
    }
    return true;
  }

  /** The latest date/time value read so far, or null. */
  public Date getLastRecordMaxTime() {
    return lastRecordMaxTime;
  }
}
