package IxriRo;

import java.io.FileInputStream;
import java.io.InputStream;

/** Opens a local file (a path or a file: URL) for reading. */
public class FileStreamOpener {
  public FileStreamOpener(Object context) {
  }

  public InputStream open(String path, String mode, boolean append) throws Exception {
    return new FileInputStream(StringUtils.toLocalPath(path));
  }
}
