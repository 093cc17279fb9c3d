package IxriRo;

import cdata.sql.TableInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Gathers the tables of a listing; complete() puts them in listing order (catalog, schema, name,
 * case ignored), after which getItems() gives them.
 */
public class TableCollector {
  private final List<TableInfo> items = new ArrayList<TableInfo>();

  public void add(TableInfo table) {
    items.add(table);
  }

  public void complete() {
    Comparator<String> order = Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER);
    items.sort(Comparator.comparing(TableInfo::getCatalogName, order)
        .thenComparing(TableInfo::getSchemaName, order)
        .thenComparing(TableInfo::getTableName, order));
  }

  public List<TableInfo> getItems() {
    return items;
  }

  public TableInfo[] toArray() {
    complete();
    return items.toArray(new TableInfo[items.size()]);
  }
}
