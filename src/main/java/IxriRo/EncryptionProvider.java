package IxriRo;

/**
 * Implementations may throw from both the availability check and the encryption call.
 */
abstract class EncryptionProvider
{
  public static final String SHA1_PREFIX = "SHA1SHA1:";
  public static final String AES256_PREFIX = "aes256pk:";
  
  public abstract boolean isAvailable()
    throws Exception;
  
  public abstract String encrypt(String value)
    throws Exception;
}
