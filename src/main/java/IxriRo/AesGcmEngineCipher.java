package IxriRo;

/** AES-GCM with a 96-bit nonce. */
public class AesGcmEngineCipher extends AeadEngineCipher {
  public AesGcmEngineCipher() {
    super(96);
  }

  @Override
  protected org.bouncycastle.crypto.modes.AEADCipher newEngine() {
    return org.bouncycastle.crypto.modes.GCMBlockCipher.newInstance(org.bouncycastle.crypto.engines.AESEngine.newInstance());
  }
}
