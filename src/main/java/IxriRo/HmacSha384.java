package IxriRo;

/** HMAC-SHA384. */
public class HmacSha384 extends NamedKeyedHash {
  public HmacSha384(byte[] key) throws CryptoException {
    super("SHA384", key);
  }
}
