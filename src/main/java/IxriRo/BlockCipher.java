package IxriRo;

/**
 * An OpenPGP symmetric cipher in one direction (CipherUtil.createCipher): data goes through by
 * parts, the last part with last = true.
 */
public class BlockCipher {
  private final BlockCipherEngine transform;

  BlockCipher(BlockCipherEngine transform) {
    this.transform = transform;
  }

  public byte[] decrypt(byte[] data, int offset, int length, boolean last) throws CryptoException {
    return transform.transform(data, offset, length, last);
  }

  public byte[] encrypt(byte[] data, int offset, int length, boolean last) throws CryptoException {
    return transform.transform(data, offset, length, last);
  }

  public byte[] decipher(byte[] data, int offset, int length, boolean last) throws CryptoException {
    return decrypt(data, offset, length, last);
  }

  public byte[] encipher(byte[] data, int offset, int length, boolean last) throws CryptoException {
    return encrypt(data, offset, length, last);
  }
}
