package WelvaLor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import org.junit.jupiter.api.Test;

/** SubjectPublicKeyInfo read by SubjectPublicKeyReader, against the JDK's encodings of its keys. */
class CryptoPublicKeyInfoTest {

  static SubjectPublicKeyReader read(PublicKey key) {
    SubjectPublicKeyReader r = new SubjectPublicKeyReader();
    r.parse(key.getEncoded(), 0);
    return r;
  }

  @Test
  void readsRsaEcAndEd25519Keys() throws Exception {
    RSAPublicKey rsa = (RSAPublicKey) KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
    SubjectPublicKeyReader r = read(rsa);
    assertEquals("1.2.840.113549.1.1.1", r.algorithmId.algorithm.oid);
    assertEquals(rsa.getModulus(), ((RsaPublicKey) r.publicKey).modulus);
    assertEquals(rsa.getPublicExponent(), ((RsaPublicKey) r.publicKey).publicExponent);

    ECPublicKey ec = (ECPublicKey) KeyPairGenerator.getInstance("EC").generateKeyPair().getPublic();
    r = read(ec);
    assertEquals("1.2.840.10045.2.1", r.algorithmId.algorithm.oid);
    byte[] point = ((DerKeyReader) r.publicKey).bits;
    assertEquals(4, point[0]); // uncompressed point
    assertEquals(ec.getW().getAffineX(), new java.math.BigInteger(1, java.util.Arrays.copyOfRange(point, 1, 1 + (point.length - 1) / 2)));

    PublicKey ed = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPublic();
    r = read(ed);
    assertEquals("1.3.101.112", r.algorithmId.algorithm.oid);
    byte[] enc = ed.getEncoded();
    assertArrayEquals(java.util.Arrays.copyOfRange(enc, enc.length - 32, enc.length), ((DerKeyReader) r.publicKey).bits);
  }

  @Test
  void refusesAnUnknownAlgorithm() {
    IxriRo.DerElementBuilder e = new IxriRo.DerElementBuilder();
    e.writeObjectId("1.2.3.4", 6);
    e.wrapSequence();
    e.writeBytes(new byte[] {0, 1, 2}, 3);
    e.wrapSequence();
    assertEquals(225, assertThrows(EncodingException.class, () -> new SubjectPublicKeyReader().parse(e.toByteArray(), 0)).getCode());
  }
}
