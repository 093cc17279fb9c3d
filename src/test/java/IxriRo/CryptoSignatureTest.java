package IxriRo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import javax.crypto.Cipher;
import org.junit.jupiter.api.Test;

/** SignatureUtil signs and verifies with each key type, checked by the JDK; RSA encryption. */
class CryptoSignatureTest {
  static final byte[] DATA = "message to sign".getBytes(StandardCharsets.US_ASCII);

  static KeyPair pair(String alg, int size) throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance(alg);
    if (size > 0) g.initialize(size);
    return g.generateKeyPair();
  }

  static boolean jdkVerifies(String alg, KeyPair k, byte[] sig, java.security.spec.AlgorithmParameterSpec spec) throws Exception {
    Signature s = Signature.getInstance(alg);
    if (spec != null) s.setParameter(spec);
    s.initVerify(k.getPublic());
    s.update(DATA);
    return s.verify(sig);
  }

  static void check(String jdkAlg, KeyPair k, boolean pss, String hash, PSSParameterSpec spec) throws Exception {
    Certificate cert = new Certificate(k.getPublic(), k.getPrivate());
    byte[] sig = SignatureUtil.sign(cert, DATA, hash, pss, false, 0);
    assertTrue(jdkVerifies(jdkAlg, k, sig, spec), jdkAlg);
    Certificate pub = new Certificate(k.getPublic(), null);
    assertTrue(SignatureUtil.verify(pub, sig, DATA, hash, pss, -1, false), jdkAlg);
    byte[] other = "message to sigN".getBytes(StandardCharsets.US_ASCII);
    assertFalse(SignatureUtil.verify(pub, sig, other, hash, pss, -1, false), jdkAlg);
    Signature jdk = Signature.getInstance(jdkAlg);
    if (spec != null) jdk.setParameter(spec);
    jdk.initSign(k.getPrivate());
    jdk.update(DATA);
    assertTrue(SignatureUtil.verify(pub, jdk.sign(), DATA, hash, pss, -1, false), "made by the JDK: " + jdkAlg);
  }

  @Test
  void signsAndVerifiesWithEachKeyType() throws Exception {
    KeyPair rsa = pair("RSA", 2048);
    check("SHA256withRSA", rsa, false, "SHA256", null);
    check("SHA224withRSA", rsa, false, "SHA224", null);
    check("RSASSA-PSS", rsa, true, "SHA256", new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
    check("SHA384withECDSAinP1363Format", pair("EC", 384), false, "SHA384", null);
    check("SHA1withDSAinP1363Format", pair("DSA", 1024), false, "SHA1", null);
    check("SHA256withDSAinP1363Format", pair("DSA", 2048), false, "SHA256", null);
    check("Ed25519", pair("Ed25519", 0), false, "SHA256", null);
  }

  @Test
  void rsaEncryptionRoundTripsWithTheJdk() throws Exception {
    KeyPair rsa = pair("RSA", 2048);
    Certificate cert = new Certificate(rsa.getPublic(), rsa.getPrivate());
    byte[] enc = SignatureUtil.encrypt(cert, DATA);
    Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
    assertArrayEquals(DATA, c.doFinal(enc));
    assertArrayEquals(DATA, SignatureUtil.decrypt(cert, enc));
  }

  @Test
  void refusesSigningWithoutAPrivateKeyAndEncryptingWithANonRsaKey() throws Exception {
    KeyPair ec = pair("EC", 256);
    org.junit.jupiter.api.Assertions.assertThrows(ProtocolException.class,
        () -> SignatureUtil.sign(new Certificate(ec.getPublic(), null), DATA, "SHA256"));
    org.junit.jupiter.api.Assertions.assertThrows(ProtocolException.class,
        () -> SignatureUtil.encrypt(new Certificate(ec.getPublic(), ec.getPrivate()), DATA));
  }
}
