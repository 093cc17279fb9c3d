package IxriRo;

/** RC4 (ARCFOUR); it takes no IV. */
public class Rc4Cipher extends StreamEngineCipher {
  public Rc4Cipher() {
    super(128, 0, new KeySize(40, 2048, 8));
  }

  @Override
  protected org.bouncycastle.crypto.StreamCipher newEngine() {
    return new org.bouncycastle.crypto.engines.RC4Engine();
  }

  @Override
  protected org.bouncycastle.crypto.CipherParameters params(byte[] key, byte[] iv) {
    return new org.bouncycastle.crypto.params.KeyParameter(key);
  }

  @Override
  public void generateIV() {
    iv = new byte[0];
  }
}
