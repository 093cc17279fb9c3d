package IxriRo;

/** Salsa20 (algorithm 0, 8-byte nonce) or XSalsa20 (algorithm 1, 24-byte nonce). */
public class Salsa20Cipher extends StreamEngineCipher {
  private int algorithm;
  private int rounds = 20;

  public Salsa20Cipher() {
    super(256, 64, new KeySize(128, 256, 128));
  }

  public void setAlgorithm(int algorithm) {
    this.algorithm = algorithm;
    blockSize = algorithm == 1 ? 192 : 64;
  }

  public void setRounds(int rounds) {
    this.rounds = rounds;
  }

  @Override
  protected org.bouncycastle.crypto.StreamCipher newEngine() {
    return algorithm == 1 ? new org.bouncycastle.crypto.engines.XSalsa20Engine()
        : new org.bouncycastle.crypto.engines.Salsa20Engine(rounds);
  }

  /** Salsa20 runs through Salsa20Stream (CipherState); XSalsa20 through the engine. */
  @Override
  protected BlockCipherEngine newTransform(byte[] key, byte[] iv, int mode) {
    return algorithm == 1 ? super.newTransform(key, iv, mode)
        : new Salsa20Stream(key, iv, mode & ~BaseCipher.ENCRYPT, padding, initialCounter, rounds);
  }
}
