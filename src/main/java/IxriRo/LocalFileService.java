package IxriRo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The file service on the local file system, used when a script context registers none. A write
 * mode ending in '+' appends.
 */
class LocalFileService implements FileService {
  public InputStream openInputStream(String path, String mode, boolean mustExist) throws IOException {
    return new FileInputStream(path);
  }

  public OutputStream openOutputStream(String path, String mode, boolean create) throws IOException {
    boolean append = mode != null && mode.endsWith("+");
    if (!create && !Files.exists(Paths.get(path))) {
      throw new FileNotFoundException(path);
    }
    return new FileOutputStream(path, append);
  }

  public void delete(String path) throws IOException {
    Files.deleteIfExists(Paths.get(path));
  }
}
