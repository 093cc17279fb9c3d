package IxriRo;

import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.params.RC2Parameters;

/**
 * RC2: the algorithm (40- to 128-bit keys, 64-bit block, effective key bits = key bits) and its
 * block function (BouncyCastle's RC2Engine), used by Rc2BlockTransform.
 */
public class Rc2Cipher extends SymmetricAlgorithm {

  public Rc2Cipher() {
    setSizes(new KeySize(40, 128, 8), 64, 128);
  }

  @Override
  protected BlockCipherEngine newTransform(byte[] key, byte[] iv, int mode) {
    return new Rc2BlockTransform(key, iv, mode, padding, feedbackSize);
  }

  /** The key as the block functions take it: one key byte a word. */
  static int[] expandKey(byte[] key) {
    int[] k = new int[key.length];
    for (int i = 0; i < key.length; i++) k[i] = key[i] & 0xFF;
    return k;
  }

  private static void run(boolean encrypt, byte[] block, int[] key) {
    byte[] k = new byte[key.length];
    for (int i = 0; i < k.length; i++) k[i] = (byte) key[i];
    RC2Engine engine = new RC2Engine();
    engine.init(encrypt, new RC2Parameters(k, k.length * 8));
    engine.processBlock(block, 0, block, 0);
  }

  static void encryptBlock(byte[] block, int[] key) {
    run(true, block, key);
  }

  static void decryptBlock(byte[] block, int[] key) {
    run(false, block, key);
  }
}
