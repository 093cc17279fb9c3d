package IxriRo;

/** HMAC-MD5. */
public class HmacMd5 extends NamedKeyedHash {
  public HmacMd5(byte[] key) throws CryptoException {
    super("MD5", key);
  }
}
