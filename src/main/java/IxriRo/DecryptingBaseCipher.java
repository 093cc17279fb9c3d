package IxriRo;

/** The base of decrypting transforms: a BaseCipher whose mode never carries ENCRYPT. */
public abstract class DecryptingBaseCipher extends BaseCipher {
  protected DecryptingBaseCipher(byte[] iv, int blockBytes, int outBytes, int mode, int padding, int feedbackBits) {
    super(iv, blockBytes, outBytes, mode & ~ENCRYPT, padding, feedbackBits);
  }
}
