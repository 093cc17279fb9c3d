package IxriRo;

/** AES-CCM with a 96-bit nonce. */
public class AesCcmCipher extends AeadEngineCipher {
  public AesCcmCipher() {
    super(96);
  }

  @Override
  protected org.bouncycastle.crypto.modes.AEADCipher newEngine() {
    return org.bouncycastle.crypto.modes.CCMBlockCipher.newInstance(org.bouncycastle.crypto.engines.AESEngine.newInstance());
  }
}
