package IxriRo;

/**
 * How ProtectedFile treats a file: in private mode protected content is read and written with
 * the full or partial key; outside it (the default, with no keys) every file is plain.
 */
public class FileProtectionOptions
{
  public boolean privateMode;
  public byte[] fullKey;
  public byte[] partialKey;
}
