/*
 * Configures a ChaCha20-Poly1305 AEAD provider: it declares key, IV and block sizes, generates a
 * random key and nonce, and creates encrypting and decrypting transforms. The sequence number,
 * streaming flag and tag length held on the provider are copied into each transform when it is
 * created, so the setters must be called before createEncryptor or createDecryptor to take effect.
 * Each transform owns its own ChaCha20Poly1305Engine: processBytes goes straight to the engine,
 * and finish replaces the base class buffer with the result of the engine's finishEncrypt or
 * finishDecrypt.
 */
package IxriRo;

public class ChaCha20Poly1305Cipher extends CipherProvider {

  /**
   * The constructor sets this to 128; each transform receives whatever value it holds at creation
   * time.
   */
  private long sequenceNumber = 0;
  private boolean streaming = false;
  private int tagLength = 0;

  public ChaCha20Poly1305Cipher() throws CryptoException {
    // Sizes here are in bits, as keyLength / 8 in initKey shows for the key: 256 bits gives a
    // 32-byte key.
    keySizes = new KeySize[] {new KeySize(128, 128, 0)};
    extendedKeySizes = new KeySize[] {new KeySize(256, 256, 0)};
    ivSizes = new KeySize[] {new KeySize(128, 128, 64)};
    keyLength = 256;
    ivLength = 128;
    blockSize = 128;
    streaming = false;
    setSequenceNumber(128);
  }
  
  @Override
  public void initKey() throws CryptoException {
    setKey(RandomBytes.generate(keyLength / 8));
  }
  
  @Override
  public void initIv() throws CryptoException {
    // The nonce is always 12 random bytes, whatever ivLength says.
    setIv(RandomBytes.generate(12));
  }
  
  public void setTagLength(int tagLength) {
    this.tagLength = tagLength;
  }

  public void setSequenceNumber(long sequenceNumber) {
    this.sequenceNumber = sequenceNumber;
  }

  public void setStreaming(boolean streaming) {
    this.streaming = streaming;
  }
  
  @Override
  public AeadTransform createDecryptor(byte[] key, byte[] iv, byte[] additionalData) throws CryptoException {
    // Takes a snapshot of the current settings, so setter calls made afterwards do not reach the
    // returned transform.
    return new DecryptingCipher(key, iv, additionalData, getBlockSize(), this.sequenceNumber, this.streaming, this.tagLength);
  }

  @Override
  public AeadTransform createEncryptor(byte[] key, byte[] iv, byte[] additionalData, byte[] tagType) throws CryptoException {
    return new EncryptingCipher(key, iv, additionalData, tagType, this.sequenceNumber, this.streaming, this.tagLength);
  }

  class EncryptingCipher extends BaseCipher implements AeadTransform {

    private ChaCha20Poly1305Engine engine = new ChaCha20Poly1305Engine();

    EncryptingCipher(byte[] key, byte[] salt, byte[] additionalData, byte[] tagType, long sequenceNumber, boolean streaming, int tagLength) throws CryptoException {
      super(salt, 16, 16, 1, 1, 16);
      aeadMode = true;
      bufferedOutput = true;
      finalizeRequired = true;
      
      // The last argument selects the direction: false here, and true in the decryptor, which also
      // passes no tag type.
      engine.initialize(key, salt, additionalData, tagType, 16, sequenceNumber, false);
      engine.setStreaming(streaming);
      engine.setTagLength(tagLength);
    }

    @Override
    public void initCipher(byte[] key, byte[] salt, byte[] additionalData, int tagLength) throws CryptoException {
      engine.initCipher(key, salt, additionalData, tagLength);
    }
    
    @Override
    protected void finish() throws Exception {
      // The buffered data is swapped for whatever finishEncrypt returns for it.
      buffer = engine.finishEncrypt(buffer);
    }

    @Override
    public byte[] processBytes(byte[] in, int inOff, int inLen) throws Exception {
      return engine.processBytes(in, inOff, inLen);
    }

    @Override
    public byte[] getTag() {
      return engine.getTag();
    }
    
    @Override
    public void setTag(byte[] tag) {
      engine.setTag(tag);
    }
  }

  class DecryptingCipher extends DecryptingBaseCipher implements AeadTransform {

    private ChaCha20Poly1305Engine engine = new ChaCha20Poly1305Engine();

    DecryptingCipher(byte[] key, byte[] salt, byte[] additionalData, int blockSize, long sequenceNumber, boolean streaming, int tagLength) throws CryptoException {
      super(salt, 16, 16, 1, 1, 16);
      aeadMode = true;
      bufferedOutput = true;
      finalizeRequired = true;
      
      // Unlike the encryptor, which passes a fixed 16, this passes the provider's getBlockSize().
      engine.initialize(key, salt, additionalData, null, blockSize, sequenceNumber, true);
      engine.setStreaming(streaming);
      engine.setTagLength(tagLength);
    }

    @Override
    protected void finish() throws Exception {
      buffer = engine.finishDecrypt(buffer);
    }

    @Override
    public byte[] processBytes(byte[] in, int inOff, int inLen) throws Exception {
      return engine.processBytes(in, inOff, inLen);
    }

    @Override
    public byte[] getTag() {
      return engine.getTag();
    }
    
    @Override
    public void setTag(byte[] tag) {
      // Hands the received tag to the engine, as the encryptor does.
      engine.setTag(tag);
    }
  }

}
