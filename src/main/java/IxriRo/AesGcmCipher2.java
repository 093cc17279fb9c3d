package IxriRo;

/** AES-GCM with a 96-bit nonce. */
public class AesGcmCipher2 extends AeadEngineCipher {
  public AesGcmCipher2() {
    super(96);
  }

  @Override
  protected org.bouncycastle.crypto.modes.AEADCipher newEngine() {
    return org.bouncycastle.crypto.modes.GCMBlockCipher.newInstance(org.bouncycastle.crypto.engines.AESEngine.newInstance());
  }
}
