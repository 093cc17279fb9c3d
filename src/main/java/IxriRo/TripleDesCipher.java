package IxriRo;

/** Triple DES (DES-EDE). */
public class TripleDesCipher extends EngineCipher {
  public TripleDesCipher() {
    super(64, 192, new KeySize(128, 192, 64));
  }

  @Override
  protected org.bouncycastle.crypto.BlockCipher newEngine() {
    return new org.bouncycastle.crypto.engines.DESedeEngine();
  }
}
