package IxriRo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The user defined views of the UserDefinedViews file (by default UserDefinedViews.json under the
 * connection's Location). A missing file gives no views. A source reads its file again after any
 * CREATE, ALTER or DROP LOCAL VIEW has saved a views file, as the connection keeps its access
 * layers, and their sources, from one statement to the next.
 */
public class ViewFileSource extends ViewStoreSource {
  private static final AtomicInteger saves = new AtomicInteger();
  private String path;
  private int readAt;

  private ViewFileSource(JdbcConnection connection) {
    super(connection, null);
  }

  public static ViewFileSource create(JdbcConnection connection, String path) {
    ViewFileSource source = new ViewFileSource(connection);
    source.path = path;
    source.read();
    return source;
  }

  private void read() {
    readAt = saves.get();
    File file = StringUtils.isNullOrEmpty(path) ? null : new File(path);
    if (file != null && file.isFile()) {
      try {
        load(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
      } catch (Exception e) {
        connection.logMessage(1, LogCategory.GENERAL, "Failed to read the user defined views file {0}: {1}", path, StringUtils.getErrorMessage(e));
      }
    }
  }

  @Override
  public Set<String> getViewNames() {
    if (readAt != saves.get()) read();
    return super.getViewNames();
  }

  @Override
  public String getQuery(String name) {
    if (readAt != saves.get()) read();
    return super.getQuery(name);
  }

  /**
   * Adds the view to the file, or replaces its query, or with a null query removes it; the other
   * views and members of the file stay as they are.
   */
  void saveView(String name, String query) throws Exception {
    File file = new File(path);
    JsonNode root = file.isFile() ? JsonNodes.parseJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : null;
    if (root == null || root.getKind() != JsonNode.KIND_OBJECT) root = new JsonNode(JsonNode.KIND_OBJECT, null);
    JsonNode view = null;
    for (int i = root.getChildren().size() - 1; i >= 0; i--) {
      if (!name.equalsIgnoreCase(root.getChildren().get(i).getName())) continue;
      if (query == null) root.removeChild(i);
      else view = root.getChildren().get(i);
    }
    if (query != null) {
      if (view == null) root.addChild(view = new JsonNode(JsonNode.KIND_OBJECT, name));
      for (int i = view.getChildren().size() - 1; i >= 0; i--)
        if ("query".equalsIgnoreCase(view.getChildren().get(i).getName())) view.removeChild(i);
      view.addChild(new JsonNode(JsonNode.KIND_VALUE, "query", query, JsonNode.TYPE_STRING));
    }
    StringBuilder out = new StringBuilder();
    root.write("", out, true);
    Files.write(file.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
    saves.incrementAndGet();
  }
}
