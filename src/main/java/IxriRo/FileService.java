package IxriRo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The files a script operation reads and writes, registered with the script context as the
 * "file.service" service. Modes are "r" and "w"; the flag asks for the file to be created (writing)
 * or to have to exist (reading).
 */
public interface FileService
{
  InputStream openInputStream(String path, String mode, boolean mustExist) throws IOException, CodedException;

  OutputStream openOutputStream(String path, String mode, boolean create) throws IOException, CodedException;

  void delete(String path) throws IOException, CodedException;
}
