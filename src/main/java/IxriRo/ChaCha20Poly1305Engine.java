package IxriRo;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The ChaCha20-Poly1305 engine (RFC 8439, the JDK's cipher) of ChaCha20Poly1305Cipher: 256-bit
 * key, 12-byte nonce, 16-byte tag appended to the ciphertext. A decryption whose tag does not
 * match fails with CryptoException.
 */
public class ChaCha20Poly1305Engine {
  private static final int TAG_BYTES = 16;
  private Cipher cipher;
  private boolean decrypting;
  private byte[] tag;

  public void initialize(byte[] key, byte[] nonce, byte[] additionalData, byte[] tagType, int blockSize,
      long sequenceNumber, boolean decrypt) throws CryptoException {
    this.decrypting = decrypt;
    initCipher(key, nonce, additionalData, TAG_BYTES);
  }

  public void initCipher(byte[] key, byte[] nonce, byte[] additionalData, int tagLength) throws CryptoException {
    try {
      cipher = Cipher.getInstance("ChaCha20-Poly1305");
      cipher.init(decrypting ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ChaCha20"),
          new IvParameterSpec(nonce));
      if (additionalData != null && additionalData.length > 0) cipher.updateAAD(additionalData);
    } catch (Exception e) {
      throw new CryptoException("Could not initialize ChaCha20-Poly1305: " + e.getMessage(), e);
    }
  }

  public void setStreaming(boolean streaming) {
  }

  /** Only 16-byte (128-bit) tags are made; 0 keeps the default. */
  public void setTagLength(int tagLength) {
    if (tagLength != 0 && tagLength != TAG_BYTES && tagLength != TAG_BYTES * 8)
      throw new CryptoException("Unsupported tag length: " + tagLength + ".");
  }

  public byte[] processBytes(byte[] in, int offset, int length) {
    byte[] out = cipher.update(in, offset, length);
    return out == null ? new byte[0] : out;
  }

  /** The ciphertext of data followed by the tag. */
  public byte[] finishEncrypt(byte[] data) throws CryptoException {
    try {
      byte[] out = cipher.doFinal(data);
      tag = java.util.Arrays.copyOfRange(out, out.length - TAG_BYTES, out.length);
      return out;
    } catch (Exception e) {
      throw new CryptoException(e.getMessage(), e);
    }
  }

  /** The plain text of data (ciphertext followed by the tag). */
  public byte[] finishDecrypt(byte[] data) throws CryptoException {
    try {
      if (data.length >= TAG_BYTES) tag = java.util.Arrays.copyOfRange(data, data.length - TAG_BYTES, data.length);
      return cipher.doFinal(data);
    } catch (javax.crypto.AEADBadTagException e) {
      throw new CryptoException("The authentication tag does not match.", e);
    } catch (Exception e) {
      throw new CryptoException(e.getMessage(), e);
    }
  }

  public byte[] getTag() {
    return tag;
  }

  public void setTag(byte[] tag) {
    this.tag = tag;
  }
}
