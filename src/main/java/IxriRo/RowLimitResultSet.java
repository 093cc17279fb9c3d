package IxriRo;

import cdata.sql.IResultSet;
import cdata.sql.ResultSetBase;

/**
 * A result cut after a number of rows.
 */
public class RowLimitResultSet extends ResultSetBase {
  private final int limit;
  private int read;

  public RowLimitResultSet(IResultSet rows, int limit) {
    super(rows);
    this.limit = limit;
  }

  @Override
  public boolean next() throws Exception {
    if (read >= limit) {
      return false;
    }
    read++;
    return a.next();
  }
}
