package IxriRo;

/**
 * ChaCha20: algorithm 0 with a 12-byte nonce (RFC 7539), 1 with the original 8-byte nonce; the
 * key stream comes from ChaCha20Stream. The IV is the nonce.
 */
public class ChaCha20Cipher extends SymmetricAlgorithm {
  private int algorithm;
  private long initialCounter;

  public ChaCha20Cipher() {
    legalKeySizes = new KeySize[] {new KeySize(256, 256, 0)};
    blockSize = 96;
    feedbackSize = 96;
    keySize = 256;
  }

  public void setAlgorithm(int algorithm) {
    this.algorithm = algorithm;
    blockSize = algorithm == 1 ? 64 : 96;
  }

  /** The block counter to start from. */
  public void setInitialCounter(long counter) {
    this.initialCounter = counter;
  }

  @Override
  protected BlockCipherEngine newTransform(byte[] key, byte[] iv, int mode) {
    return new ChaCha20Stream(iv, key, mode & ~BaseCipher.ENCRYPT, padding, initialCounter, 20, algorithm);
  }
}
