package IxriRo;

import cdata.sql.SqlColumn;

import java.util.List;

/**
 * One table of the connection's TempTableStore, as a writer sees it: its columns can be added and its
 * rows appended.
 */
public class TempTable {
  private final TempTableStore cache;
  private final String name;

  TempTable(TempTableStore cache, String name) {
    this.cache = cache;
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void addColumn(SqlColumn column) throws Exception {
    cache.addColumn(name, column.getColumnName());
  }

  public void addColumn(String column) throws Exception {
    cache.addColumn(name, column);
  }

  public int insert(List<String> columns, List<Object> values) throws Exception {
    return cache.insert(name, columns, values);
  }
}
