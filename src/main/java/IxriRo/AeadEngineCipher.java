package IxriRo;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.modes.AEADCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * An AES AEAD mode (GCM, CCM, OCB) from a BouncyCastle engine. The IV is the nonce; the
 * encryptor appends the tag (tagBits, default 128) to the ciphertext and the decryptor refuses
 * data whose tag does not match.
 */
public abstract class AeadEngineCipher extends SymmetricAlgorithm {
  protected int tagBits = 128;
  protected byte[] associatedData;

  protected AeadEngineCipher(int nonceBits) {
    legalKeySizes = new KeySize[] {new KeySize(128, 256, 64)};
    blockSize = nonceBits;
    feedbackSize = 128;
    keySize = 256;
  }

  protected abstract AEADCipher newEngine();

  public void setTagLength(int bits) {
    this.tagBits = bits;
  }

  public void setAssociatedData(byte[] data) {
    this.associatedData = data;
  }

  @Override
  public void setBlockSize(int bits) {
    this.blockSize = bits;
  }

  private BlockCipherEngine create(byte[] key, byte[] nonce, boolean forEncryption) {
    AEADCipher engine = newEngine();
    engine.init(forEncryption, new AEADParameters(new KeyParameter(key), tagBits, nonce, associatedData));
    return new BlockCipherEngine() {
      @Override
      public byte[] transform(byte[] in, int offset, int length, boolean last) throws CryptoException {
        byte[] out = new byte[last ? engine.getOutputSize(length) : engine.getUpdateOutputSize(length)];
        int n = engine.processBytes(in, offset, length, out, 0);
        if (last) {
          try {
            n += engine.doFinal(out, n);
          } catch (InvalidCipherTextException e) {
            throw new CryptoException("The authentication tag does not match.", e);
          }
        }
        return n == out.length ? out : java.util.Arrays.copyOf(out, n);
      }

      @Override
      public int transform(byte[] in, int offset, int length, byte[] out, int outOffset) {
        return engine.processBytes(in, offset, length, out, outOffset);
      }
    };
  }

  @Override
  protected BlockCipherEngine newTransform(byte[] key, byte[] iv, int mode) {
    return create(key, iv, (mode & BaseCipher.ENCRYPT) != 0);
  }
}
