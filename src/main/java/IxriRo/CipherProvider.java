package IxriRo;

/**
 * A symmetric algorithm whose transforms are AEAD ones: key sizes (keySizes, or
 * extendedKeySizes), nonce sizes (ivSizes) and lengths in bits; the IV is the nonce.
 */
public abstract class CipherProvider extends SymmetricAlgorithm {
  protected KeySize[] keySizes;
  protected KeySize[] extendedKeySizes;
  protected KeySize[] ivSizes;
  protected int keyLength;
  protected int ivLength;
  protected long initialCounter;
  protected int algorithm;

  @Override
  public void setKey(byte[] key) throws CryptoException {
    int bits = key.length * 8;
    if (!KeySize.allows(keySizes, bits) && !(extendedKeySizes != null && KeySize.allows(extendedKeySizes, bits)))
      throw new CryptoException("Specified key is not a valid size for this algorithm.");
    this.key = key.clone();
    this.keyLength = bits;
  }

  public void setIv(byte[] iv) throws CryptoException {
    setIV(iv);
  }

  public void setInitialCounter(long counter) {
    this.initialCounter = counter;
  }

  public void setAlgorithm(int algorithm) {
    this.algorithm = algorithm;
  }

  public void initKey() throws CryptoException {
    setKey(RandomBytes.generate(keyLength / 8));
  }

  public void initIv() throws CryptoException {
    setIv(RandomBytes.generate(ivLength / 8));
  }

  @Override
  public void generateKey() throws CryptoException {
    initKey();
  }

  @Override
  public void generateIV() throws CryptoException {
    initIv();
  }

  public abstract AeadTransform createEncryptor(byte[] key, byte[] iv, byte[] additionalData, byte[] tagType)
      throws CryptoException;

  public abstract AeadTransform createDecryptor(byte[] key, byte[] iv, byte[] additionalData) throws CryptoException;

  @Override
  public BlockCipherEngine createEncryptor(byte[] key, byte[] iv) throws CryptoException {
    return createEncryptor(key, iv, null, null);
  }

  @Override
  public BlockCipherEngine createDecryptor(byte[] key, byte[] iv) throws CryptoException {
    return createDecryptor(key, iv, null);
  }
}
