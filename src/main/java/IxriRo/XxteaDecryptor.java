package IxriRo;

/** The XXTEA decryptor of XxteaCipherBase (the forward function in CFB and OFB). */
class XxteaDecryptor extends BaseCipher {
  private final int[] key = new int[4];

  XxteaDecryptor(byte[] key, byte[] iv, int mode, int padding, int blockBytes, int feedbackBits) {
    super(iv, blockBytes, blockBytes, mode & ~ENCRYPT, padding, feedbackBits);
    XxteaCipher.loadKey(key, this.key);
  }

  @Override
  protected void processBlock() {
    if (mode == CFB || mode == OFB) XxteaCipher.encrypt(block, key);
    else XxteaCipher.decrypt(block, key);
  }
}
