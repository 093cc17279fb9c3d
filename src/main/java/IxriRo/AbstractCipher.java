package IxriRo;

/**
 * A configured encryptor or decryptor: configure() picks the algorithm and builds the transform;
 * update() passes data through it and doFinal() ends it (padding, AEAD tag).
 */
public abstract class AbstractCipher {
  protected SymmetricAlgorithm cipher;
  protected BlockCipherEngine transform;
  protected boolean encrypting;

  public abstract void configure(String cipherType, byte[] key, byte[] initVector, boolean encrypting, int paddingMode,
      int cipherMode, String keyInfo) throws CryptoException;

  public byte[] update(byte[] data, int offset, int length) throws CryptoException {
    return transform.transform(data, offset, length, false);
  }

  public byte[] doFinal(byte[] data, int offset, int length) throws CryptoException {
    return transform.transform(data, offset, length, true);
  }

  /** The whole of data through the transform, final block included. */
  public byte[] process(byte[] data) throws CryptoException {
    return doFinal(data, 0, data.length);
  }

  public boolean isEncrypting() {
    return encrypting;
  }
}
