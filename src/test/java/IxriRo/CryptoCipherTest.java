package IxriRo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.engines.ISAACEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.jupiter.api.Test;

/** Symmetric ciphers through SymmetricCipherFactory, against published vectors and the JDK. */
class CryptoCipherTest {
  static final int ECB = 1, CBC = 2, PKCS7 = 1, NONE = 2;
  static final byte[] TEXT = "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.US_ASCII);

  static byte[] hex(String s) {
    return HexFormat.of().parseHex(s);
  }

  static byte[] run(String name, byte[] key, byte[] iv, boolean encrypt, int padding, int mode, String info, byte[] data) {
    SymmetricCipherFactory f = new SymmetricCipherFactory();
    f.configure(name, key, iv, encrypt, padding, mode, info);
    return f.process(data);
  }

  static byte[] jdk(String transformation, java.security.Key key, java.security.spec.AlgorithmParameterSpec spec, byte[] data)
      throws Exception {
    Cipher c = Cipher.getInstance(transformation);
    c.init(Cipher.ENCRYPT_MODE, key, spec);
    return c.doFinal(data);
  }

  @Test
  void teaAndXteaMatchPublishedVectors() {
    byte[] zero16 = new byte[16], zero8 = new byte[8];
    // TEA, 32 rounds, all-zero key and block.
    assertArrayEquals(hex("41ea3a0a94baa940"), run("tea", zero16, new byte[0], true, NONE, ECB, "", zero8));
    assertArrayEquals(zero8, run("tea", zero16, new byte[0], false, NONE, ECB, "", hex("41ea3a0a94baa940")));
    // XTEA (standard variant, 32 cycles) encrypts in counter mode: the key stream of the IV is E(IV).
    assertArrayEquals(hex("dee9d4d8f7131ed9"),
        run("xtea", zero16, zero8, true, 0, 0, "TeaRounds=32,XTEAAlgorithm=1", zero8));
    // Its decryptor runs the same key stream, so a text that is no whole number of blocks comes back.
    byte[] key = hex("00112233445566778899aabbccddeeff"), iv = hex("0001020304050607");
    assertArrayEquals(TEXT, run("xtea", key, iv, false, 0, 0, "", run("xtea", key, iv, true, 0, 0, "", TEXT)));
  }

  /** Corrected block TEA (Wheeler and Needham, 1998), coding part, on big-endian words as the project packs them. */
  static byte[] correctedBlockTea(byte[] data, byte[] keyBytes, int blockBytes) {
    ByteBuffer out = ByteBuffer.wrap(data.clone()), kb = ByteBuffer.wrap(keyBytes);
    int[] k = {kb.getInt(), kb.getInt(), kb.getInt(), kb.getInt()};
    int n = blockBytes / 4;
    for (int b = 0; b < data.length; b += blockBytes) {
      int[] v = new int[n];
      for (int i = 0; i < n; i++) v[i] = out.getInt(b + 4 * i);
      int z = v[n - 1], y, sum = 0, e, p;
      for (int q = 6 + 52 / n; q-- > 0; ) {
        sum += 0x9e3779b9;
        e = (sum >>> 2) & 3;
        for (p = 0; p < n - 1; p++) {
          y = v[p + 1];
          z = v[p] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
        }
        y = v[0];
        z = v[n - 1] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
      }
      for (int i = 0; i < n; i++) out.putInt(b + 4 * i, v[i]);
    }
    return out.array();
  }

  @Test
  void xxteaMatchesTheCorrectedBlockTeaReference() {
    byte[] key = hex("00112233445566778899aabbccddeeff"), data = new byte[40];
    for (int i = 0; i < data.length; i++) data[i] = (byte) i;
    for (int bits : new int[] {64, 160}) { // blocks of 2 and 5 words
      byte[] expected = correctedBlockTea(data, key, bits / 8);
      assertArrayEquals(expected, run("xxtea", key, new byte[0], true, NONE, ECB, "BlockSize=" + bits, data));
      assertArrayEquals(data, run("xxtea", key, new byte[0], false, NONE, ECB, "BlockSize=" + bits, expected));
    }
  }

  @Test
  void desAndRc2MatchTheJdk() throws Exception {
    byte[] key8 = hex("133457799bbcdff1"), key16 = hex("000102030405060708090a0b0c0d0e0f"), iv = hex("1122334455667788");
    byte[] des = jdk("DES/CBC/PKCS5Padding", new SecretKeySpec(key8, "DES"), new IvParameterSpec(iv), TEXT);
    assertArrayEquals(des, run("des", key8, iv, true, PKCS7, CBC, "", TEXT));
    assertArrayEquals(TEXT, run("des", key8, iv, false, PKCS7, CBC, "", des));
    byte[] rc2 = jdk("RC2/CBC/PKCS5Padding", new SecretKeySpec(key16, "RC2"), new RC2ParameterSpec(128, iv), TEXT);
    assertArrayEquals(rc2, run("rc2", key16, iv, true, PKCS7, CBC, "", TEXT));
    assertArrayEquals(TEXT, run("rc2", key16, iv, false, PKCS7, CBC, "", rc2));
  }

  @Test
  void ideaMatchesThePublishedVector() {
    byte[] key = hex("00010002000300040005000600070008");
    assertArrayEquals(hex("11fbed2b01986de5"), run("idea", key, new byte[0], true, NONE, ECB, "", hex("0000000100020003")));
    assertArrayEquals(hex("0000000100020003"), run("idea", key, new byte[0], false, NONE, ECB, "", hex("11fbed2b01986de5")));
    byte[] iv = hex("0102030405060708");
    assertArrayEquals(TEXT, run("idea", key, iv, false, PKCS7, CBC, "", run("idea", key, iv, true, PKCS7, CBC, "", TEXT)));
  }

  @Test
  void aeadCiphersMatchTheJdkAndRefuseAWrongTag() throws Exception {
    byte[] key = hex("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f"), nonce = hex("000000000000004a00000000");
    byte[] gcm = jdk("AES/GCM/NoPadding", new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce), TEXT);
    byte[] chacha = jdk("ChaCha20-Poly1305", new SecretKeySpec(key, "ChaCha20"), new IvParameterSpec(nonce), TEXT);
    String[] names = {"aes-gcm", "chacha20-poly1305"};
    byte[][] expected = {gcm, chacha};
    for (int i = 0; i < 2; i++) {
      assertArrayEquals(expected[i], run(names[i], key, nonce, true, 0, 0, "", TEXT));
      assertArrayEquals(TEXT, run(names[i], key, nonce, false, 0, 0, "", expected[i]));
      byte[] bad = expected[i].clone();
      bad[bad.length - 1] ^= 1;
      String name = names[i];
      assertThrows(CryptoException.class, () -> run(name, key, nonce, false, 0, 0, "", bad));
    }
  }

  @Test
  void keyStreamCiphersMatchTheJdkAndRoundTrip() throws Exception {
    byte[] key = hex("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f"), nonce = hex("000000000000004a00000000");
    Cipher c = Cipher.getInstance("ChaCha20");
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ChaCha20"), new javax.crypto.spec.ChaCha20ParameterSpec(nonce, 1));
    byte[] longText = new byte[200];
    System.arraycopy(TEXT, 0, longText, 0, TEXT.length);
    assertArrayEquals(c.doFinal(longText), run("chacha20", key, nonce, true, 0, 0, "ChaChaInitialCounter=1", longText));
    byte[] iv8 = hex("0001020304050607");
    for (String name : new String[] {"salsa20", "rc4"}) {
      byte[] enc = run(name, key, iv8, true, 0, 0, "", longText);
      assertArrayEquals(longText, run(name, key, iv8, false, 0, 0, "", enc), name);
    }
  }

  @Test
  void isaacMatchesTheBouncyCastleEngine() {
    // The engine seeds with the key's little-endian words, generates one block, then serves the
    // next block in order as big-endian bytes; IsaacRandom serves each block from its last word.
    byte[] key = hex("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");
    int[] seed = new int[8];
    ByteBuffer.wrap(key).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(seed);
    IsaacRandom random = new IsaacRandom();
    random.setSeed(seed);
    for (int i = 0; i < 256; i++) random.next();
    ISAACEngine engine = new ISAACEngine();
    engine.init(true, new KeyParameter(key));
    byte[] stream = new byte[1024];
    engine.processBytes(new byte[1024], 0, 1024, stream, 0);
    for (int i = 255; i >= 0; i--) assertEquals(ByteBuffer.wrap(stream).getInt(4 * i), random.next(), "word " + i);
  }

  @Test
  void badPaddingAndUnknownNamesAreRefused() {
    byte[] key = hex("133457799bbcdff1"), iv = new byte[8];
    byte[] raw = run("des", key, iv, true, NONE, CBC, "", new byte[16]);
    assertThrows(CryptoException.class, () -> run("des", key, iv, false, PKCS7, CBC, "", raw));
    assertThrows(CryptoException.class, () -> run("des", key, iv, true, NONE, CBC, "", new byte[5]));
    assertThrows(CryptoException.class, () -> run("nosuch", key, iv, true, 0, 0, "", new byte[8]));
  }
}
