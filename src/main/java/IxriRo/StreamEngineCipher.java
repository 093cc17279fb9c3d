package IxriRo;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.SkippingStreamCipher;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/** A stream cipher (RC4, ChaCha20, Salsa20) from a BouncyCastle engine; no mode, no padding. */
public abstract class StreamEngineCipher extends SymmetricAlgorithm {
  protected long initialCounter;

  protected StreamEngineCipher(int defaultKeyBits, int ivBits, KeySize... keySizes) {
    legalKeySizes = keySizes;
    blockSize = ivBits;
    feedbackSize = ivBits;
    keySize = defaultKeyBits;
  }

  protected abstract StreamCipher newEngine();

  /** The block counter to start from (ChaCha20, Salsa20). */
  public void setInitialCounter(long counter) {
    this.initialCounter = counter;
  }

  protected CipherParameters params(byte[] key, byte[] iv) {
    return iv == null || iv.length == 0 ? new KeyParameter(key) : new ParametersWithIV(new KeyParameter(key), iv);
  }

  private BlockCipherEngine create(byte[] key, byte[] iv, boolean forEncryption) {
    StreamCipher engine = newEngine();
    engine.init(forEncryption, params(key, iv));
    if (initialCounter != 0 && engine instanceof SkippingStreamCipher)
      ((SkippingStreamCipher) engine).seekTo(initialCounter * 64);
    return new BlockCipherEngine() {
      @Override
      public byte[] transform(byte[] in, int offset, int length, boolean last) {
        byte[] out = new byte[length];
        transform(in, offset, length, out, 0);
        return out;
      }

      @Override
      public int transform(byte[] in, int offset, int length, byte[] out, int outOffset) {
        return engine.processBytes(in, offset, length, out, outOffset);
      }
    };
  }

  @Override
  public void generateIV() throws CryptoException {
    setIV(RandomBytes.generate(blockSize / 8));
  }

  @Override
  protected BlockCipherEngine newTransform(byte[] key, byte[] iv, int mode) {
    return create(key, iv, (mode & BaseCipher.ENCRYPT) != 0);
  }
}
