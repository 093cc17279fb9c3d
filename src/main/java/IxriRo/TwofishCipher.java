package IxriRo;

/** Twofish. */
public class TwofishCipher extends EngineCipher {
  public TwofishCipher() {
    super(128, 256, new KeySize(128, 256, 64));
  }

  @Override
  protected org.bouncycastle.crypto.BlockCipher newEngine() {
    return new org.bouncycastle.crypto.engines.TwofishEngine();
  }
}
