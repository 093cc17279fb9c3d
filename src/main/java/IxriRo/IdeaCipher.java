package IxriRo;

/**
 * IDEA: the algorithm (128-bit key, 64-bit block) and its block function on 52 16-bit subkeys,
 * used by IdeaBlockTransform. Multiplication is modulo 65537 with 0 standing for 65536.
 */
public class IdeaCipher extends SymmetricAlgorithm {

  public IdeaCipher() {
    setSizes(new KeySize(128, 128, 0), 64, 128);
  }

  @Override
  protected BlockCipherEngine newTransform(byte[] key, byte[] iv, int mode) {
    return new IdeaBlockTransform(key, iv, mode, padding, feedbackSize);
  }

  private static int mul(int a, int b) {
    a &= 0xFFFF;
    b &= 0xFFFF;
    if (a == 0) return (0x10001 - b) & 0xFFFF;
    if (b == 0) return (0x10001 - a) & 0xFFFF;
    long p = (long) a * b;
    int lo = (int) (p & 0xFFFF), hi = (int) (p >>> 16);
    return (lo - hi + (lo < hi ? 0x10001 : 0)) & 0xFFFF;
  }

  private static int mulInv(int x) {
    x &= 0xFFFF;
    if (x <= 1) return x;
    return java.math.BigInteger.valueOf(x).modInverse(java.math.BigInteger.valueOf(0x10001)).intValue() & 0xFFFF;
  }

  /** The 52 encryption subkeys of the 16-byte key. */
  static void expandKey(byte[] key, short[] subkeys) {
    java.math.BigInteger k = new java.math.BigInteger(1, java.util.Arrays.copyOf(key, 16));
    java.math.BigInteger mask = java.math.BigInteger.ONE.shiftLeft(128).subtract(java.math.BigInteger.ONE);
    for (int i = 0; i < 52; i++) {
      if (i > 0 && i % 8 == 0) k = k.shiftLeft(25).or(k.shiftRight(103)).and(mask);
      subkeys[i] = (short) k.shiftRight(112 - 16 * (i % 8)).intValue();
    }
  }

  /** The 52 decryption subkeys of the 16-byte key. */
  static void expandDecryptKey(byte[] key, short[] subkeys) {
    short[] ek = new short[52];
    expandKey(key, ek);
    int e = 0, p = 52;
    int t1 = mulInv(ek[e++]), t2 = -ek[e++], t3 = -ek[e++];
    subkeys[--p] = (short) mulInv(ek[e++]);
    subkeys[--p] = (short) t3;
    subkeys[--p] = (short) t2;
    subkeys[--p] = (short) t1;
    for (int i = 0; i < 8; i++) {
      t1 = ek[e++];
      subkeys[--p] = ek[e++];
      subkeys[--p] = (short) t1;
      t1 = mulInv(ek[e++]);
      t2 = -ek[e++];
      t3 = -ek[e++];
      subkeys[--p] = (short) mulInv(ek[e++]);
      if (i < 7) {
        subkeys[--p] = (short) t2;
        subkeys[--p] = (short) t3;
      } else {
        subkeys[--p] = (short) t3;
        subkeys[--p] = (short) t2;
      }
      subkeys[--p] = (short) t1;
    }
  }

  /** Encrypts or decrypts (by the subkeys given) the 8-byte block in place. */
  static void processBlock(byte[] block, short[] k) {
    int x1 = ((block[0] & 0xFF) << 8) | (block[1] & 0xFF), x2 = ((block[2] & 0xFF) << 8) | (block[3] & 0xFF);
    int x3 = ((block[4] & 0xFF) << 8) | (block[5] & 0xFF), x4 = ((block[6] & 0xFF) << 8) | (block[7] & 0xFF);
    int i = 0;
    for (int r = 0; r < 8; r++) {
      x1 = mul(x1, k[i++]);
      x2 = (x2 + k[i++]) & 0xFFFF;
      x3 = (x3 + k[i++]) & 0xFFFF;
      x4 = mul(x4, k[i++]);
      int t2 = mul(x1 ^ x3, k[i++]);
      int t1 = mul((t2 + (x2 ^ x4)) & 0xFFFF, k[i++]);
      t2 = (t1 + t2) & 0xFFFF;
      x1 ^= t1;
      x4 ^= t2;
      t2 ^= x2;
      x2 = x3 ^ t1;
      x3 = t2;
    }
    int y1 = mul(x1, k[48]), y2 = (x3 + k[49]) & 0xFFFF, y3 = (x2 + k[50]) & 0xFFFF, y4 = mul(x4, k[51]);
    int[] y = {y1, y2, y3, y4};
    for (int j = 0; j < 4; j++) {
      block[2 * j] = (byte) (y[j] >>> 8);
      block[2 * j + 1] = (byte) y[j];
    }
  }
}
