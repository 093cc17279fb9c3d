package IxriRo;

/**
 * TEA as a symmetric algorithm (128-bit key, 64-bit block, 32 rounds unless TeaRounds says
 * otherwise); the block function is TeaCipher's.
 */
public class TeaCipherBase extends SymmetricAlgorithm {
  private int rounds = 32;

  public TeaCipherBase() {
    setSizes(new KeySize(128, 128, 0), 64, 128);
  }

  public void setRounds(int rounds) {
    this.rounds = rounds;
  }

  @Override
  protected BlockCipherEngine newTransform(byte[] key, byte[] iv, int mode) {
    return new Transform(key, iv, mode, padding, feedbackSize, rounds);
  }

  static class Transform extends BaseCipher {
    private final int[] key = new int[4];
    private final int rounds;

    Transform(byte[] key, byte[] iv, int mode, int padding, int feedbackBits, int rounds) {
      super(iv, 8, 8, mode, padding, feedbackBits);
      TeaCipher.unpackKey(key, this.key);
      this.rounds = rounds;
    }

    @Override
    protected void processBlock() {
      if (mode == CFB || mode == OFB) TeaCipher.encryptBlock(block, key, rounds);
      else TeaCipher.decryptBlock(block, key, rounds);
    }
  }
}
