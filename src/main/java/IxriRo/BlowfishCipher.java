package IxriRo;

/** Blowfish. */
public class BlowfishCipher extends EngineCipher {
  public BlowfishCipher() {
    super(64, 128, new KeySize(32, 448, 8));
  }

  @Override
  protected org.bouncycastle.crypto.BlockCipher newEngine() {
    return new org.bouncycastle.crypto.engines.BlowfishEngine();
  }
}
