package IxriRo;

/** HMAC-RIPEMD160. */
public class HmacRipemd160 extends NamedKeyedHash {
  public HmacRipemd160(byte[] key) throws CryptoException {
    super("RIPEMD160", key);
  }
}
