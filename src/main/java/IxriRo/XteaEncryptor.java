package IxriRo;

/**
 *  Cipher stream whose blocks are processed by XteaCipher with a configurable number of rounds and
 *  algorithm (variant).
**/
class XteaEncryptor extends BaseCipher {
  /**
   * Holds the 128-bit XTEA key as four ints.
   */
  private int[] key = new int[4];
  private int rounds = 32;
  private int algorithm = 0;

  XteaEncryptor(byte[] keyVector, byte[] iv, int mode, int padding, int numRounds, int algorithm, int feedbackBits) {
    super(iv, 8, 8, mode, padding, feedbackBits);
    XteaCipher.bytesToIntKey(keyVector, key);
    this.rounds = numRounds;
    this.algorithm = algorithm;
    this.encryptOnly = true;
    this.counterMode = true;
  }

  @Override
  protected void processBlock() throws Exception {
    // Only encipher is called; in counter mode the same keystream serves both directions.
    XteaCipher.encipher(block, key, rounds, algorithm);
  }
}
