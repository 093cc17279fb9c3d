package IxriRo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

/** Digests (HashDigest) and HMACs (KeyedHashProvider) by name, against the JDK and published vectors. */
class CryptoDigestTest {
  static final byte[] ABC = "abc".getBytes(StandardCharsets.US_ASCII);

  static byte[] hex(String s) {
    return HexFormat.of().parseHex(s);
  }

  static byte[] hash(String name, byte[] data) {
    HashDigest d = new HashDigest();
    d.initialize(name);
    // In two parts, the last one final.
    d.update(data, 0, data.length / 2, false);
    d.update(data, data.length / 2, data.length - data.length / 2, true);
    return d.getDigest();
  }

  static byte[] hmac(String name, byte[] key, byte[] data) {
    KeyedHashProvider h = new KeyedHashProvider();
    h.initialize(name, key);
    h.update(data, 0, 1, false);
    h.update(data, 1, data.length - 1, true);
    return h.getDigest();
  }

  @Test
  void digestsByNameMatchTheJdkAndPublishedVectors() throws Exception {
    byte[] text = "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.US_ASCII);
    String[][] jdk = {{"MD5", "MD5"}, {"SHA1", "SHA-1"}, {"sha-224", "SHA-224"}, {"SHA256", "SHA-256"},
        {"SHA384", "SHA-384"}, {"SHA512", "SHA-512"}, {"SHA-512/256", "SHA-512/256"}, {"SHA3-256", "SHA3-256"},
        {"sha3_512", "SHA3-512"}, {"MD2", "MD2"}};
    for (String[] n : jdk) assertArrayEquals(MessageDigest.getInstance(n[1]).digest(text), hash(n[0], text), n[0]);
    assertArrayEquals(hex("a448017aaf21d8525fc10ae87aa6729d"), hash("MD4", ABC));
    assertArrayEquals(hex("8eb208f7e05d987a9b044a8e98c6b087f15a0bfc"), hash("RIPEMD160", ABC));
    assertArrayEquals(hex("508c5e8c327c14e2e1a72ba34eeb452f37458b209ed63a294d999b4c86675982"), hash("BLAKE2s", ABC));
    assertArrayEquals(hex("c5d2460186f7233c927e7db2dcc703c0e500b653ca82273b7bfad8045d85a470"), hash("keccak256", new byte[0]));
    assertArrayEquals(hex("7f9c2ba4e88f827d616045507605853ed73b8093f6efbc88eb1a6eacfa66ef26"), hash("shake128", new byte[0]));
    byte[] md5sha1 = hash("md5sha1", text);
    assertArrayEquals(MessageDigest.getInstance("MD5").digest(text), java.util.Arrays.copyOf(md5sha1, 16));
    assertThrows(CryptoException.class, () -> new HashDigest().initialize("sha999"));
  }

  @Test
  void digestCopyContinuesFromTheSameState() throws Exception {
    HashDigest d = new HashDigest();
    d.initialize("SHA256");
    d.update(ABC, 0, 2, false);
    IHashDigest copy = d.copy();
    copy.update(ABC, 2, 1, true);
    assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(ABC), copy.getDigest());
  }

  @Test
  void hmacsByNameMatchTheJdkAndRfc2286() throws Exception {
    byte[] key = "key".getBytes(StandardCharsets.US_ASCII), text = "The quick brown fox".getBytes(StandardCharsets.US_ASCII);
    String[][] jdk = {{"hmacmd5", "HmacMD5"}, {"HMACSHA1", "HmacSHA1"}, {"hmacsha224", "HmacSHA224"},
        {"hmacsha256", "HmacSHA256"}, {"hmacsha384", "HmacSHA384"}, {"hmacsha512", "HmacSHA512"}};
    for (String[] n : jdk) {
      Mac m = Mac.getInstance(n[1]);
      m.init(new SecretKeySpec(key, n[1]));
      assertArrayEquals(m.doFinal(text), hmac(n[0], key, text), n[0]);
    }
    byte[] k = new byte[20];
    java.util.Arrays.fill(k, (byte) 0x0b);
    assertArrayEquals(hex("24cb4bd67d20fc1a5d2ed7732dcc39377f0a5668"),
        hmac("hmacripemd160", k, "Hi There".getBytes(StandardCharsets.US_ASCII)));
    org.bouncycastle.crypto.digests.Blake2sDigest b = new org.bouncycastle.crypto.digests.Blake2sDigest(key, 32, null, null);
    b.update(text, 0, text.length);
    byte[] ref = new byte[32];
    b.doFinal(ref, 0);
    assertArrayEquals(ref, hmac("hmacblake2s", key, text));
    assertThrows(CryptoException.class, () -> new KeyedHashProvider().initialize("hmacsha3", key));
  }
}
