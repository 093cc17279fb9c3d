package IxriRo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * User defined views that the host keeps and hands in through the "UserDefinedViewsStore"
 * property: a Map of view name to its SELECT, or the JSON text of a views file
 * ({"name": {"query": "SELECT ..."}, ...}). ViewFileSource reads the same JSON from the
 * UserDefinedViews file. Text that does not parse is logged and gives no views.
 */
public class ViewStoreSource {
  protected final JdbcConnection connection;
  private final LinkedHashMap<String, String> views = new LinkedHashMap<>();

  public ViewStoreSource(JdbcConnection connection, Object store) {
    this.connection = connection;
    if (store instanceof Map) {
      for (Map.Entry<?, ?> e : ((Map<?, ?>) store).entrySet())
        views.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
    } else if (store instanceof String) {
      load((String) store);
    }
  }

  protected void load(String json) {
    views.clear();
    try {
      JsonNode root = JsonNodes.parseJson(json);
      if (root == null) return;
      for (JsonNode view : root.getChildren())
        for (JsonNode field : view.getChildren())
          if ("query".equalsIgnoreCase(field.getName())) views.put(view.getName(), field.getValue());
    } catch (Exception e) {
      connection.logMessage(1, LogCategory.GENERAL, "Failed to read the user defined views: {0}", StringUtils.getErrorMessage(e));
    }
  }

  public Set<String> getViewNames() {
    return views.keySet();
  }

  /** The SELECT of the view, its name matched without regard to case, or null. */
  public String getQuery(String name) {
    if (name == null) return null;
    for (Map.Entry<String, String> e : views.entrySet())
      if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
    return null;
  }
}
