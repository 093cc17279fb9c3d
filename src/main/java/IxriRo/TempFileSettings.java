package IxriRo;

/**
 * The connection's temporary-file settings, registered with its ConnectionServices as "fileutil": whether
 * temporary files are encrypted (EncryptTempFiles) and the key (OAuthEncryptKey).
 */
public class TempFileSettings
{
  final String encryptKey;
  final boolean encryptTempFiles;

  public TempFileSettings(String encryptKey, boolean encryptTempFiles)
  {
    this.encryptKey = encryptKey;
    this.encryptTempFiles = encryptTempFiles;
  }
}
