package IxriRo;

/** CAST-128 (CAST5). */
public class CastCipher extends EngineCipher {
  public CastCipher() {
    super(64, 128, new KeySize(40, 128, 8));
  }

  @Override
  protected org.bouncycastle.crypto.BlockCipher newEngine() {
    return new org.bouncycastle.crypto.engines.CAST5Engine();
  }
}
