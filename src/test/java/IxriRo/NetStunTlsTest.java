package IxriRo;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/** STUN message integrity and fingerprint; TLS ClientHello extensions. */
class NetStunTlsTest {

  private static byte[] bytes(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  private static byte[] concat(byte[]... parts) {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    for (byte[] p : parts) out.write(p, 0, p.length);
    return out.toByteArray();
  }

  private static byte[] bindingRequest() {
    StunMessage m = new StunMessage();
    m.setMessageType(0x0001);
    m.setTransactionId(Arrays.copyOf(bytes("0123456789ab"), 12));
    m.setUsername(bytes("alice:bob"));
    m.setPassword(bytes("secret"));
    m.addAddressAttribute(0x0020, "192.0.2.7", 32853);
    return m.encode(false);
  }

  @Test
  void stunEncodesAndVerifiesIntegrityAndFingerprint() {
    byte[] raw = bindingRequest();
    assertEquals(0x2112a442, ByteCodec.toInt(raw, 4, 4));
    StunMessage in = new StunMessage();
    in.parse(raw, false, bytes("secret"));
    assertEquals("", in.getErrorMessage());
    assertEquals("alice:bob", new String(in.getUsername(), StandardCharsets.UTF_8));
    int[] port = new int[1];
    assertEquals("192.0.2.7", in.readXorAddress(0x0020, "XOR mapped address", port));
    assertEquals(32853, port[0]);
    assertTrue(in.hasAttribute(8) && in.hasAttribute(0x8028));
  }

  @Test
  void stunWrongPasswordOrChangedByteFails() {
    StunMessage in = new StunMessage();
    byte[] request = bindingRequest();
    in.parse(request, false, bytes("wrong"));
    assertEquals("INVALID MESSAGE-INTEGRITY value.", in.getErrorMessage());
    in.parse(request, false, bytes("secret"));
    assertEquals("", in.getErrorMessage(), "the same bytes again, with the right password");
    byte[] raw = bindingRequest();
    raw[raw.length - 1] ^= 1;
    in.parse(raw, false, bytes("secret"));
    assertEquals("INVALID FINGERPRINT value.", in.getErrorMessage());
    byte[] bad = bindingRequest();
    bad[3]++;
    assertEquals(2007, assertThrows(ProtocolException.class, () -> in.parse(bad, false, null)).getCode());
  }

  @Test
  void stunVerifiesMessageIntegrity() throws Exception {
    // A binding request whose only attribute is MESSAGE-INTEGRITY-SHA256 (type 28, 32 bytes).
    byte[] raw = Arrays.copyOf(concat(new byte[] {0, 1, 0, 36, 0x21, 0x12, (byte) 0xa4, 0x42},
        bytes("0123456789ab"), new byte[] {0, 28, 0, 32}), 56);
    javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
    mac.init(new javax.crypto.spec.SecretKeySpec(bytes("secret"), "HmacSHA256"));
    mac.update(raw, 0, 20);
    System.arraycopy(mac.doFinal(), 0, raw, 24, 32);
    StunMessage in = new StunMessage();
    in.parse(raw, false, bytes("secret"));
    assertEquals("", in.getErrorMessage());
    // Classic (RFC 3489) layout: MESSAGE-INTEGRITY checked with the right and a wrong password.
    StunMessage m = new StunMessage();
    m.setMessageType(0x0001);
    m.setTransactionId(Arrays.copyOf(bytes("0123456789abcdef"), 16));
    m.setUsername(bytes("alice:bob"));
    m.setPassword(bytes("secret"));
    raw = m.encode(true);
    in = new StunMessage();
    in.parse(raw, true, bytes("secret"));
    assertEquals("", in.getErrorMessage());
    in.parse(raw, true, bytes("wrong"));
    assertEquals("INVALID MESSAGE-INTEGRITY value.", in.getErrorMessage());
  }

  @Test
  void tlsClientHelloExtensionsBuildAndParse() {
    TlsExtension sni = new TlsExtension();
    sni.setServerName("example.com");
    assertArrayEquals(concat(new byte[] {0, 14, 0, 0, 11}, bytes("example.com")), sni.data);

    TlsExtension groups = new TlsExtension();
    groups.setSupportedGroups(new Vector(Arrays.asList(29, 23)));
    assertEquals(Arrays.asList(29, 23), groups.getSupportedGroups());

    TlsExtension sigs = new TlsExtension();
    sigs.setSignatureAlgorithms("ecdsa_secp256r1_sha256, rsa_pss_rsae_sha256");
    assertEquals(Arrays.asList(0x0403, 0x0804), sigs.getSignatureAlgorithmIds());

    TlsExtension alpn = new TlsExtension();
    alpn.setAlpnProtocols("h2,http/1.1");
    assertArrayEquals(concat(new byte[] {0, 12, 2}, bytes("h2"), new byte[] {8}, bytes("http/1.1")), alpn.data);

    byte[] key = new byte[32];
    Arrays.fill(key, (byte) 7);
    TlsExtension shares = new TlsExtension();
    shares.setKeyShares(new Vector(Arrays.asList(29)), new Vector(Arrays.asList((Object) key)));
    KeyShareEntry entry = shares.getKeyShareEntries().get(0);
    assertEquals(29, entry.value);
    assertArrayEquals(key, entry.data);

    TlsExtension versions = new TlsExtension();
    versions.setSupportedVersions(new Vector(Arrays.asList(0x0304, 0x0303)));
    assertArrayEquals(new int[] {0x0304, 0x0303}, versions.getSupportedVersions());

    assertThrows(ProtocolException.class, () -> sigs.setSignatureAlgorithms("rsa_foo"));
  }
}
