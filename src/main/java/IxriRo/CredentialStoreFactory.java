package IxriRo;

import cdata.sql.IDataConnection;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Builds the CredentialStore for one key of a connection: the file that the key's value names
 * (CredentialsLocation, OAuthSettingsLocation). The file holds the value; the lock is a
 * "<file>.lock" file created atomically beside it, taken over once older than its lease.
 */
public class CredentialStoreFactory
{
  public CredentialStore create(IDataConnection connection, String key, String location)
  {
    return new FileStore(StringUtils.expandPath(StringUtils.fileUrlToPath(location)));
  }

  static class FileStore implements CredentialStore
  {
    private final File file;
    private final File lockFile;

    FileStore(String path)
    {
      file = new File(path);
      lockFile = new File(path + ".lock");
    }

    public boolean hasKey(String key)
    {
      File dir = file.getAbsoluteFile().getParentFile();
      return dir != null && (dir.isDirectory() || dir.mkdirs());
    }

    public String getValue(String key) throws Exception
    {
      return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    public void putValue(String key, String value) throws Exception
    {
      Files.write(file.toPath(), (value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
    }

    public void putNumber(String key, int leaseMs) throws Exception
    {
      long end = System.currentTimeMillis() + Math.max(leaseMs, 0);
      while (!lockFile.createNewFile())
      {
        // a holder that outlived its lease gave the lock up
        if (System.currentTimeMillis() - lockFile.lastModified() > leaseMs)
          lockFile.delete();
        else if (System.currentTimeMillis() >= end)
          throw new Exception("The credential store " + file + " stays locked by another process.");
        else
          Thread.sleep(50);
      }
    }

    public void remove(String key)
    {
      lockFile.delete();
    }
  }
}
