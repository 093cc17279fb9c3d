package IxriRo;

/**
 * An encryptor or decryptor made by a symmetric algorithm: data goes in by parts, and the last
 * part (last = true) adds or removes the padding and checks an AEAD tag.
 */
public interface BlockCipherEngine extends BlockTransform {
  byte[] transform(byte[] in, int offset, int length, boolean last) throws CryptoException;
}
