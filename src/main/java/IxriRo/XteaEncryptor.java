package IxriRo;

/**
 *  Cipher stream whose blocks are processed by XteaCipher with a configurable number of rounds and mode.
**/
class XteaEncryptor extends BaseCipher {
  /**
   * Holds the 128-bit XTEA key as four ints.
   */
  private int[] key = new int[4];
  private int rounds = 32;
  private int mode = 0;

  XteaEncryptor(byte[] keyVector, byte[] iv, int blockSize, int cipherBlockSize, int numRounds, int mode, int maxPad) {
    super(iv, 8, 8, blockSize, cipherBlockSize, maxPad);
    XteaCipher.bytesToIntKey(keyVector, key);
    this.rounds = numRounds;
    this.mode = mode;
    this.encryptOnly = true;
    this.counterMode = true;
  }

  @Override
  protected void processBlock() throws Exception {
    // Only encipher is called; in counter mode the same keystream serves both directions.
    XteaCipher.encipher(block, key, rounds, mode);
  }
}
