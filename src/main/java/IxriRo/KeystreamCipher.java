package IxriRo;

/**
 * The base of key stream transforms (ChaCha20Stream): BaseCipher in key stream mode, whose block
 * is filled by fillBlock(); the flags tell that key and nonce are set.
 */
public abstract class KeystreamCipher extends BaseCipher {
  protected boolean initialized, canEncrypt, canDecrypt;

  protected KeystreamCipher(byte[] iv, int blockBytes, int outBytes, int mode, int padding, int feedbackBits) {
    super(iv, blockBytes, outBytes, mode, padding, feedbackBits);
    isStream = true;
  }

  protected abstract void fillBlock() throws Exception;

  @Override
  protected void processBlock() throws Exception {
    fillBlock();
  }
}
