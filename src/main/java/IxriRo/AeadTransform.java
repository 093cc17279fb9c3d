package IxriRo;

/**
 * An AEAD encryptor or decryptor: the ciphertext carries the tag at its end, and a decryptor
 * refuses data whose tag does not match.
 */
public interface AeadTransform extends BlockCipherEngine {
  byte[] processBytes(byte[] in, int offset, int length) throws Exception;

  byte[] getTag();

  void setTag(byte[] tag);

  default void initCipher(byte[] key, byte[] salt, byte[] additionalData, int tagLength) throws CryptoException {
    throw new CryptoException("The cipher cannot be initialized again.");
  }
}
