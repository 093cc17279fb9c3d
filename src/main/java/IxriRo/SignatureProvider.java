package IxriRo;

/** Signs messages with, and verifies signatures by, the keys of a KeyInfo. */
public interface SignatureProvider {
  void setKeyInfo(KeyInfo keyInfo) throws CryptoException;

  KeyInfo getKeyInfo();

  void reset();

  byte[] signMessage(byte[] message, String algo, int keyIndex) throws CryptoException;

  boolean verifySignature(byte[] signature, byte[] message, String algo) throws CryptoException;
}
