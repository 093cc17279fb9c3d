/*
 * Encrypts and decrypts strings with a 32-byte key and 16-byte IV split from derived key material,
 * using one CipherEngine shared by both directions. Encryption turns text into UTF-8 bytes, runs
 * them through the engine and encodes the result as a string; decryption runs the same path
 * backwards.
 */
package IxriRo;

class Aes256StringCipher extends Cipher2 {


  public static final String ALGORITHM = "AES256";

  private final CipherEngine engine = new CipherEngine();
  private final byte[] key;
  private final byte[] iv;

  private Aes256StringCipher(byte[] key, byte[] iv) throws Exception {
    this.engine.setPaddingMode(1);
    this.engine.setCipherMode(3);
    this.key = key;
    this.iv = iv;
  }

  public static Aes256StringCipher fromKeyMaterial(String keyMaterial) throws Exception {
    // 48 bytes split exactly: bytes 0–31 become the key and bytes 32–47 the IV.
    byte[] split = Cipher2.deriveKeyBytes(keyMaterial, 48);
    byte[] key = new byte[32];
    byte[] iv = new byte[16];
    System.arraycopy(split, 0, key, 0, 32);
    System.arraycopy(split, 32, iv, 0, 16);
    return new Aes256StringCipher(key, iv);
  }

  @Override
  public String getAlgorithm() {
    return ALGORITHM;
  }

  @Override
  public String encrypt(String plainText) throws Exception {
    byte[] data = StringUtils.getBytes(plainText, "utf-8");

    // Key and IV are set again on every call, so encrypt and decrypt each start from the same
    // engine settings whatever ran before.
    engine.setKey(key);
    engine.setIV(iv);
    engine.setInputData(data);
    engine.encrypt();

    return StringUtils.encodeBinary(engine.getOutputData());
  }

  @Override
  public String decrypt(String cipherText) throws Exception {
    // Takes text in the form encodeBinary produces, and reads the decrypted bytes as UTF-8.
    byte[] data = StringUtils.decodeBinary(cipherText);

    engine.setKey(key);
    engine.setIV(iv);

    engine.setInputData(data);
    engine.decrypt();

    return StringUtils.newString(engine.getOutputData(), "utf-8");
  }

  @Override
  public void dispose() {
    // nothing
  }

}
