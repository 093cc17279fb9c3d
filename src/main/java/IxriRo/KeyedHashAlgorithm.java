package IxriRo;

/** A keyed hash (HMAC) by name: initialize(name, key), update in parts, getDigest. */
public interface KeyedHashAlgorithm {
  void initialize(String hashType, byte[] key) throws CryptoException;

  void update(byte[] data, int offset, int len, boolean hashFinal) throws CryptoException;

  void reset() throws CryptoException;

  byte[] getDigest();
}
