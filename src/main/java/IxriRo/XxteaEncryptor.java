package IxriRo;

/** The XXTEA encryptor of XxteaCipherBase: XxteaCipher over blocks of blockBytes. */
class XxteaEncryptor extends BaseCipher {
  private final int[] key = new int[4];

  XxteaEncryptor(byte[] key, byte[] iv, int mode, int padding, int blockBytes, int feedbackBits) {
    super(iv, blockBytes, blockBytes, mode | ENCRYPT, padding, feedbackBits);
    XxteaCipher.loadKey(key, this.key);
  }

  @Override
  protected void processBlock() {
    XxteaCipher.encrypt(block, key);
  }
}
