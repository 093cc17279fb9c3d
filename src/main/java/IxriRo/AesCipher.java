package IxriRo;

/** AES (Rijndael with 128-bit blocks). */
public class AesCipher extends EngineCipher {
  public AesCipher() {
    super(128, 256, new KeySize(128, 256, 64));
  }

  @Override
  protected org.bouncycastle.crypto.BlockCipher newEngine() {
    return new org.bouncycastle.crypto.engines.AESEngine();
  }
}
