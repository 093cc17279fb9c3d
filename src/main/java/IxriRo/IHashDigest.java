package IxriRo;

/** A hash by name: initialize(name), update in parts (the last one with isLastUpdate), getDigest. */
public interface IHashDigest extends Cloneable {
  void initialize(String digestName) throws CryptoException;

  void update(byte[] data, int offset, int len, boolean isLastUpdate) throws CryptoException;

  void reset() throws CryptoException;

  byte[] getDigest();

  IHashDigest copy() throws ProtocolException;
}
