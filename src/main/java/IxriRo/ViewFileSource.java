package IxriRo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The user defined views of the UserDefinedViews file (by default UserDefinedViews.json under the
 * connection's Location). A missing file gives no views.
 */
public class ViewFileSource extends ViewStoreSource {
  private ViewFileSource(JdbcConnection connection) {
    super(connection, null);
  }

  public static ViewFileSource create(JdbcConnection connection, String path) {
    ViewFileSource source = new ViewFileSource(connection);
    File file = StringUtils.isNullOrEmpty(path) ? null : new File(path);
    if (file != null && file.isFile()) {
      try {
        source.load(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
      } catch (Exception e) {
        connection.logMessage(1, LogCategory.GENERAL, "Failed to read the user defined views file {0}: {1}", path, StringUtils.getErrorMessage(e));
      }
    }
    return source;
  }
}
