package IxriRo;

import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.List;

/**
 * The TableRowBounds of a query's tables, found by table alias (or name).
 */
public class TableStats {
  private final List<TableRowBounds> results = new ArrayList<TableRowBounds>();

  public void add(TableRowBounds result) {
    results.add(result);
  }

  public List<TableRowBounds> getAllBounds() {
    return results;
  }

  public TableRowBounds getStats(SqlTable table) {
    for (TableRowBounds r : results) {
      SqlTable t = r.getTable();
      if (t == table || t != null && table != null && StringUtil.equalsIgnoreCase(key(t), key(table))) return r;
    }
    return null;
  }

  public boolean hasStats(SqlTable table) {
    return getStats(table) != null;
  }

  private static String key(SqlTable t) {
    return t.getAlias() != null ? t.getAlias() : t.getName();
  }
}
