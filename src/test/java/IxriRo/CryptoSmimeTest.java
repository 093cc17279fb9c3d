package IxriRo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

/**
 * The S/MIME-style signer (DocumentSigner) writes a CMS SignedData that the JDK verifies with the
 * signer's key (EC key and certificate of store.p12); RsaCipherWrapper signs, verifies and
 * encrypts (RSAES-OAEP, decrypted by the JDK); Digest hashes like the JDK.
 */
class CryptoSmimeTest {
  static final byte[] MESSAGE = "Content-Type: text/plain\r\n\r\nOrder 42: 7 crates.\r\n".getBytes(StandardCharsets.US_ASCII);

  /** Reads a SignedData: the certificate and the enclosed content must match, then the JDK checks the signature. */
  static boolean jdkVerifies(byte[] signedData, X509Certificate cert) throws Exception {
    DerDecoder d = new DerDecoder(signedData);
    d.beginSequence();
    assertEquals("1.2.840.113549.1.7.2", d.readOid());
    d.beginConstructed(0xA0);
    d.beginSequence();
    assertEquals(1, d.readInteger());
    d.readEncoded(); // digestAlgorithms
    d.beginSequence();
    assertEquals("1.2.840.113549.1.7.1", d.readOid());
    d.beginConstructed(0xA0);
    byte[] content = d.readOctetString();
    d.endConstructed();
    d.endSequence();
    d.beginConstructed(0xA0);
    assertArrayEquals(cert.getEncoded(), d.readEncoded());
    d.endConstructed();
    d.beginConstructed(0x31);
    d.beginSequence();
    d.readInteger();
    d.readEncoded(); // issuer and serial number
    AlgorithmIdentifier digest = new AlgorithmIdentifier();
    digest.decode(d);
    assertEquals("2.16.840.1.101.3.4.2.1", digest.algorithm); // SHA-256
    AlgorithmIdentifier signature = new AlgorithmIdentifier();
    signature.decode(d);
    assertEquals("1.2.840.10045.4.3.2", signature.algorithm); // ecdsa-with-SHA256
    Signature s = Signature.getInstance("SHA256withECDSA");
    s.initVerify(cert.getPublicKey());
    s.update(content);
    return s.verify(d.readOctetString());
  }

  @Test
  void signsAMessageThatTheJdkVerifiesAndRefusesTampering() throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(getClass().getResourceAsStream("/crypto/store.p12"), "secret".toCharArray());
    X509Certificate cert = (X509Certificate) ks.getCertificate("mykey");
    DocumentSigner signer = new DocumentSigner(null, null);
    signer.setCertificate(new CertificateWithKey(cert, (PrivateKey) ks.getKey("mykey", "secret".toCharArray())));
    signer.setData(MESSAGE);
    signer.signDocument();
    byte[] signed = signer.getData();
    assertEquals("SHA256withECDSA", signer.getSignatureName());
    assertTrue(jdkVerifies(signed, cert));

    String text = new String(signed, StandardCharsets.ISO_8859_1);
    int at = text.indexOf("Order 42") + 6;
    assertTrue(at > 0);
    byte[] tampered = signed.clone();
    tampered[at] = '4';
    tampered[at + 1] = '3';
    assertFalse(jdkVerifies(tampered, cert));
  }

  @Test
  void rsaWrapperSignsVerifiesAndEncryptsWithOaep() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(2048);
    KeyPair k = g.generateKeyPair();
    RsaCipherWrapper rsa = new RsaCipherWrapper(null, null);
    rsa.setPrivateKey(new Certificate(k.getPublic(), k.getPrivate()));
    rsa.setData("pay 100 to Bob");
    rsa.computeHashValue();
    rsa.sign();
    Signature jdk = Signature.getInstance("SHA256withRSA");
    jdk.initVerify(k.getPublic());
    jdk.update("pay 100 to Bob".getBytes(StandardCharsets.UTF_8));
    assertTrue(jdk.verify(rsa.getResult()));
    assertTrue(rsa.verify());
    rsa.setData("pay 900 to Bob");
    rsa.setHashValue("");
    assertFalse(rsa.verify());

    rsa.setPublicKey(new Certificate(k.getPublic(), null));
    rsa.setLabel("L");
    rsa.encryptWithOaep();
    Cipher c = Cipher.getInstance("RSA/ECB/OAEPPadding");
    c.init(Cipher.DECRYPT_MODE, k.getPrivate(), new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, new PSource.PSpecified(new byte[] {'L'})));
    assertArrayEquals("pay 900 to Bob".getBytes(StandardCharsets.UTF_8), c.doFinal(rsa.getResult()));
  }

  @Test
  void digestHashesAndKeyedHashesLikeTheJdk() throws Exception {
    Digest d = new Digest();
    d.setAlgorithmName("SHA256");
    d.setKeyRange(MESSAGE, 0, MESSAGE.length);
    d.setFinished(false);
    d.finish();
    assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(MESSAGE), d.getHash());
    d.setAlgorithmId(Digest.HMACSHA1);
    d.setIv("key".getBytes(StandardCharsets.US_ASCII));
    d.setFinished(true);
    d.finish();
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec("key".getBytes(StandardCharsets.US_ASCII), "HmacSHA1"));
    assertEquals(StringUtils.toHex(mac.doFinal(MESSAGE)), new String(d.getHash(), StandardCharsets.US_ASCII));
  }
}
