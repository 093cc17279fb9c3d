package IxriRo;

/**
 * A symmetric algorithm: legal key and block sizes, the key, IV, mode, padding and feedback to
 * use, and the encryptors and decryptors it makes. Sizes are in bits; mode and padding numbers
 * as in BaseCipher. A missing key or IV is generated when a transform is created.
 */
public abstract class SymmetricAlgorithm {
  protected KeySize[] legalKeySizes;
  protected KeySize[] legalBlockSizes;
  protected int blockSize;
  protected int feedbackSize;
  protected int keySize;
  protected int mode = BaseCipher.CBC;
  protected int padding = BaseCipher.PKCS7;
  protected byte[] key;
  protected byte[] iv;

  public void setKey(byte[] key) throws CryptoException {
    if (!KeySize.allows(legalKeySizes, key.length * 8))
      throw new CryptoException("Specified key is not a valid size for this algorithm.");
    this.key = key.clone();
    this.keySize = key.length * 8;
  }

  public byte[] getKey() {
    return key;
  }

  public void setIV(byte[] iv) throws CryptoException {
    this.iv = iv.clone();
  }

  public byte[] getIV() {
    return iv;
  }

  public void setBlockSize(int bits) throws CryptoException {
    if (!KeySize.allows(legalBlockSizes, bits))
      throw new CryptoException("Specified block size is not valid for this algorithm.");
    this.blockSize = bits;
  }

  public int getBlockSize() {
    return blockSize;
  }

  public void setFeedbackSize(int bits) {
    this.feedbackSize = bits;
  }

  public void setPaddingMode(int padding) {
    this.padding = padding;
  }

  public void setPadding(int padding) {
    setPaddingMode(padding);
  }

  public void setCipherMode(int mode) {
    this.mode = mode;
  }

  public void setMode(int mode) {
    setCipherMode(mode);
  }

  public void generateKey() throws CryptoException {
    setKey(RandomBytes.generate(keySize / 8));
  }

  public void generateIV() throws CryptoException {
    setIV(RandomBytes.generate(blockSize / 8));
  }

  public BlockCipherEngine createEncryptor() throws CryptoException {
    prepare();
    return createEncryptor(key, iv);
  }

  public BlockCipherEngine createDecryptor() throws CryptoException {
    prepare();
    return createDecryptor(key, iv);
  }

  private void prepare() throws CryptoException {
    if (key == null) generateKey();
    if (iv == null) generateIV();
  }

  /** Sets the legal key sizes, the one block size (also the feedback size) and the default key size. */
  protected void setSizes(KeySize keySizes, int blockBits, int defaultKeyBits) {
    legalKeySizes = new KeySize[] {keySizes};
    legalBlockSizes = new KeySize[] {new KeySize(blockBits, blockBits, 0)};
    blockSize = blockBits;
    feedbackSize = blockBits;
    keySize = defaultKeyBits;
  }

  /**
   * The transform of key and IV in the given mode (BaseCipher's numbers, with BaseCipher.ENCRYPT
   * for an encryptor). Algorithms that make one transform class for both directions implement
   * this; the others override createEncryptor and createDecryptor.
   */
  protected BlockCipherEngine newTransform(byte[] key, byte[] iv, int mode) throws CryptoException {
    throw new CryptoException(getClass().getSimpleName() + " makes no transform.");
  }

  public BlockCipherEngine createEncryptor(byte[] key, byte[] iv) throws CryptoException {
    return newTransform(key, iv, mode | BaseCipher.ENCRYPT);
  }

  public BlockCipherEngine createDecryptor(byte[] key, byte[] iv) throws CryptoException {
    return newTransform(key, iv, mode);
  }
}
