package IxriRo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.AlgorithmParameters;
import java.security.KeyPairGenerator;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import org.junit.jupiter.api.Test;

/**
 * DER: object identifiers, algorithm identifiers and public-key info against encodings made by the
 * JDK; the bags of store.p12 (made by keytool, certificates unencrypted, no MAC); the
 * certificates of chain.p7b (leaf, then the root that issued it; made with keytool and openssl).
 */
class CryptoDerTest {

  static byte[] algorithmId(String oid, byte[] params) {
    AlgorithmIdentifier a = new AlgorithmIdentifier();
    a.algorithm = oid;
    a.parameters = params;
    return algorithmId2(a);
  }

  static AlgorithmIdentifier decode(byte[] der) {
    AlgorithmIdentifier a = new AlgorithmIdentifier();
    a.decode(new DerDecoder(der));
    return a;
  }

  @Test
  void readsTheAlgorithmOfAPublicKeyInfo() throws Exception {
    byte[] spki = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded();
    DerDecoder d = new DerDecoder(spki);
    d.beginSequence();
    AlgorithmIdentifier a = new AlgorithmIdentifier();
    a.decode(d);
    assertEquals("1.2.840.113549.1.1.1", a.algorithm);
    assertEquals(0, a.parameters.length); // explicit NULL
    byte[] key = d.readBytes(); // BIT STRING: unused-bits byte, then RSAPublicKey
    d.endSequence();
    assertEquals(0, key[0]);
    // Written back, the identifier is the same bytes as in the JDK's encoding.
    byte[] again = algorithmId(a.algorithm, a.parameters);
    assertArrayEquals(java.util.Arrays.copyOfRange(spki, 4, 4 + again.length), again);
  }

  @Test
  void parsesAndRewritesPssAndPbes2Parameters() throws Exception {
    AlgorithmParameters pss = AlgorithmParameters.getInstance("RSASSA-PSS");
    pss.init(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
    AlgorithmIdentifier a = decode(algorithmId("1.2.840.113549.1.1.10", pss.getEncoded()));
    SignatureAlgorithm p = (SignatureAlgorithm) a.parsedParameters;
    assertEquals("2.16.840.1.101.3.4.2.1", p.hashAlgorithm.algorithm);
    assertEquals(32, p.saltLength);
    assertArrayEquals(algorithmId("1.2.840.113549.1.1.10", pss.getEncoded()), algorithmId2(a));

    AlgorithmParameters pbe = AlgorithmParameters.getInstance("PBEWithHmacSHA256AndAES_128");
    pbe.init(new PBEParameterSpec(new byte[8], 2048, new IvParameterSpec(new byte[16])));
    AlgorithmIdentifier b = decode(algorithmId("1.2.840.113549.1.5.13", pbe.getEncoded()));
    PbeParams q = (PbeParams) b.parsedParameters;
    assertEquals("1.2.840.113549.1.5.12", q.keyDerivationFunc.algorithm); // PBKDF2
    assertEquals("2.16.840.1.101.3.4.1.2", q.encryptionScheme.algorithm); // AES-128-CBC
  }

  static byte[] algorithmId2(AlgorithmIdentifier a) {
    DerEncoder e = new DerEncoder();
    a.encode(e);
    return e.toByteArray();
  }

  @Test
  void refusesTruncatedAndMistaggedData() {
    byte[] id = algorithmId("1.2.840.113549.1.1.11", new byte[0]);
    assertThrows(ProtocolException.class, () -> decode(java.util.Arrays.copyOf(id, id.length - 1)));
    id[0] = 0x31;
    assertThrows(ProtocolException.class, () -> decode(id));
  }

  static byte[] encoded(Element e) {
    DerElementBuilder w = new DerElementBuilder();
    e.encode(w);
    return w.toByteArray();
  }

  @Test
  void readsTheCertificateBagOfAPkcs12Store() throws Exception {
    byte[] pfx = getClass().getResourceAsStream("/crypto/store.p12").readAllBytes();
    java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
    ks.load(new java.io.ByteArrayInputStream(pfx), "secret".toCharArray());
    DerElementBuilder pfxReader = new DerElementBuilder(pfx);
    pfxReader.enterSequence();
    assertEquals(3, pfxReader.getElement(0).getInt());
    ContentInfoElement authSafe = new ContentInfoElement();
    authSafe.parse(encoded(pfxReader.getElement(1)), 0);
    assertEquals("1.2.840.113549.1.7.1", authSafe.contentType.value);
    ContentInfoList infos = new ContentInfoList();
    infos.parse(authSafe.content.value.getData(), 0);
    assertEquals(2, infos.size());
    // The second ContentInfo holds the SafeContents with the certificate bag.
    DerElementBuilder bags = new DerElementBuilder(((ContentInfoElement) infos.get(1)).content.value.getData());
    bags.enterSequence();
    DerElementBuilder bag = new DerElementBuilder(encoded(bags.getElement(0)));
    bag.enterSequence();
    ObjectIdDecoder bagId = new ObjectIdDecoder();
    bagId.parse(encoded(bag.getElement(0)), 0);
    assertEquals("1.2.840.113549.1.12.10.1.3", bagId.objectId);
    ContentInfoDecoder certBag = new ContentInfoDecoder();
    certBag.parse(bag.getElement(1).getData(), 0);
    assertArrayEquals(ks.getCertificate("mykey").getEncoded(), certBag.content.value.getData());
    byte[] attributes = encoded(bag.getElement(2));
    Pkcs12AttrSet attrs = new Pkcs12AttrSet();
    attrs.parse(attributes, 0);
    AttributeElement friendlyName = (AttributeElement) attrs.get(0);
    assertEquals("1.2.840.113549.1.9.20", friendlyName.type.value);
    assertEquals("mykey", new String(friendlyName.values.get(0).getData(), java.nio.charset.StandardCharsets.UTF_16BE));
    DerElementBuilder again = new DerElementBuilder();
    attrs.encodeTo(again);
    assertArrayEquals(attributes, again.toByteArray());
  }

  @Test
  void refusesACertificateBagOfAnotherType() {
    DerElementBuilder e = new DerElementBuilder();
    e.writeObjectId("1.2.840.113549.1.9.22.2", 0x06); // sdsiCertificate
    e.writeBytes(new byte[] {4, 0}, 0xA0);
    e.wrapSequence();
    assertEquals(224, assertThrows(ProtocolException.class, () -> new ContentInfoDecoder().parse(e.toByteArray(), 0)).getCode());
  }

  @Test
  void readsTheCertificatesOfAPkcs7BlobRootFirst() throws Exception {
    byte[] p7b = getClass().getResourceAsStream("/crypto/chain.p7b").readAllBytes();
    CertificateBlob blob = new CertificateBlob();
    blob.loadCertificates(p7b);
    assertEquals(2, blob.certificates.size());
    assertEquals("CN=Test Root", ((java.security.cert.X509Certificate) blob.certificates.get(0)).getSubjectX500Principal().getName());
    assertEquals("CN=Test Leaf", blob.leafCertificate.getSubject());
    assertEquals(271, assertThrows(ProtocolException.class,
        () -> new CertificateBlob().loadCertificates(algorithmId("1.2.840.113549.1.7.1", new byte[0]))).getCode());
  }
}
