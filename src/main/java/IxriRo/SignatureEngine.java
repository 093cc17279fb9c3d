package IxriRo;

/**
 * Signs and verifies with one key of a KeyInfo (the first until another is selected), through
 * SignatureUtil; algo names the hash (SHA256 ...).
 */
public class SignatureEngine {
  private KeyInfo keyInfo = new KeyInfo();
  private int index;

  public void setKeyInfo(KeyInfo keyInfo) throws CryptoException {
    this.keyInfo = keyInfo == null ? new KeyInfo() : keyInfo;
    index = 0;
  }

  public void selectKey(int index) throws CryptoException {
    if (index < 0 || index >= keyInfo.getKeys().size())
      throw new CryptoException("No key at index " + index + ".");
    this.index = index;
  }

  /** The mode is the index of the key to sign with. */
  public void setMode(int mode) throws CryptoException {
    selectKey(mode);
  }

  public void reset() {
    index = 0;
  }

  private Certificate key() {
    if (keyInfo.getKeys().isEmpty()) throw new CryptoException("No key is set.");
    return keyInfo.getKeys().get(index);
  }

  /** The selected key, with its public and/or private part. */
  public KeyInfo extractKeyInfo(boolean publicPart, boolean privatePart) throws CryptoException {
    Certificate c = key();
    return new KeyInfo(new Certificate(publicPart ? c.getPublicKey() : null, privatePart ? c.getPrivateKey() : null));
  }

  public byte[] sign(byte[] message, String algo) throws CryptoException {
    try {
      return SignatureUtil.sign(key(), message, algo);
    } catch (ProtocolException e) {
      throw new CryptoException(e.getMessage(), e);
    }
  }

  public boolean verify(byte[] message, String algo, byte[] signature) throws CryptoException {
    return SignatureUtil.verify(key(), signature, message, algo);
  }
}
