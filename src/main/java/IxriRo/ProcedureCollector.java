package IxriRo;

import cdata.sql.SpInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Gathers the procedures of a listing; complete() puts them in listing order (catalog, schema,
 * name, case ignored), after which getItems() gives them.
 */
public class ProcedureCollector {
  private final List<SpInfo> items = new ArrayList<SpInfo>();

  public void add(SpInfo procedure) {
    items.add(procedure);
  }

  public void complete() {
    Comparator<String> order = Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER);
    items.sort(Comparator.comparing(SpInfo::getCatalogName, order)
        .thenComparing(SpInfo::getSchemaName, order)
        .thenComparing(SpInfo::getProcedureName, order));
  }

  public List<SpInfo> getItems() {
    return items;
  }
}
