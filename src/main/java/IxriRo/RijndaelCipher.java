package IxriRo;

/** Rijndael with 128-, 192- or 256-bit blocks (BlockSize option). */
public class RijndaelCipher extends EngineCipher {
  public RijndaelCipher() {
    super(128, 256, new KeySize(128, 256, 64));
    legalBlockSizes = new KeySize[] {new KeySize(128, 256, 64)};
  }

  @Override
  protected org.bouncycastle.crypto.BlockCipher newEngine() {
    return new org.bouncycastle.crypto.engines.RijndaelEngine(blockSize);
  }
}
