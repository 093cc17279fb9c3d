package IxriRo;

/** HMAC-SHA512. */
public class HmacSha512 extends NamedKeyedHash {
  public HmacSha512(byte[] key) throws CryptoException {
    super("SHA512", key);
  }
}
