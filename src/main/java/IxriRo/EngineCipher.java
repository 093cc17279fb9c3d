package IxriRo;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * A symmetric algorithm whose block function comes from a BouncyCastle engine; chaining and
 * padding are BaseCipher's.
 */
public abstract class EngineCipher extends SymmetricAlgorithm {

  protected EngineCipher(int blockBits, int defaultKeyBits, KeySize keySizes) {
    setSizes(keySizes, blockBits, defaultKeyBits);
  }

  /** A new engine for the current block size. */
  protected abstract BlockCipher newEngine();

  @Override
  protected BlockCipherEngine newTransform(byte[] key, byte[] iv, int mode) {
    return new Transform(newEngine(), key, iv, mode, padding, feedbackSize);
  }

  static class Transform extends BaseCipher {
    private final BlockCipher engine;

    Transform(BlockCipher engine, byte[] key, byte[] iv, int mode, int padding, int feedbackBits) {
      super(iv, engine.getBlockSize(), engine.getBlockSize(), mode, padding, feedbackBits);
      this.engine = engine;
      // The forward function for encryptors and for CFB/OFB decryptors; see BaseCipher.
      engine.init(this.mode == BaseCipher.CFB || this.mode == BaseCipher.OFB, new KeyParameter(key));
    }

    @Override
    protected void processBlock() {
      engine.processBlock(block, 0, block, 0);
    }
  }
}
