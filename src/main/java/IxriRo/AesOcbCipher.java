package IxriRo;

/** AES-OCB with a 96-bit nonce. */
public class AesOcbCipher extends AeadEngineCipher {
  public AesOcbCipher() {
    super(96);
  }

  @Override
  protected org.bouncycastle.crypto.modes.AEADCipher newEngine() {
    return new org.bouncycastle.crypto.modes.OCBBlockCipher(org.bouncycastle.crypto.engines.AESEngine.newInstance(), org.bouncycastle.crypto.engines.AESEngine.newInstance());
  }
}
