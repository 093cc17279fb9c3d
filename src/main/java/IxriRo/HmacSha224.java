package IxriRo;

/** HMAC-SHA224. */
public class HmacSha224 extends NamedKeyedHash {
  public HmacSha224(byte[] key) throws CryptoException {
    super("SHA224", key);
  }
}
