package WelvaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import org.junit.jupiter.api.Test;

/** The AS2 certificate exchange message (RFC 4823): request and response XML, certificate attachment. */
class NetCertificateExchangeTest {

  static byte[] selfSignedCertificate() throws Exception {
    File dir = Files.createTempDirectory("net-cem").toFile();
    File ks = new File(dir, "ks.p12");
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks.getPath(),
        "-storepass", "secret", "-alias", "a", "-dname", "CN=Partner A,O=Test", "-keyalg", "RSA", "-validity", "2")
        .redirectErrorStream(true).start();
    p.getInputStream().readAllBytes();
    assertEquals(0, p.waitFor());
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(ks)) {
      store.load(in, "secret".toCharArray());
    }
    ks.delete();
    dir.delete();
    return store.getCertificate("a").getEncoded();
  }

  @Test
  void requestAndResponseRoundTripAndCertificateAttaches() throws Exception {
    CertificateExchangeMessage cem = new CertificateExchangeMessage();
    cem.setPartnerName("Partner A & Co");
    CemTrustItem item = new CemTrustItem(true);
    item.setContentId("cert1@example.com");
    item.setCertUsage("digitalSignature");
    item.setResponseUrl("http://127.0.0.1/cem");
    cem.getTrustItems().add(item);

    // MessageOriginated is the local time on a 24-hour clock: tried in a zone where it is afternoon
    java.util.TimeZone zone = java.util.TimeZone.getDefault();
    int offset = (15 - java.time.OffsetDateTime.now(java.time.ZoneOffset.UTC).getHour() + 24) % 24;
    java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(java.time.ZoneOffset.ofHours(offset > 14 ? offset - 24 : offset)));
    String request;
    try {
      request = cem.toRequestXml();
    } finally {
      java.util.TimeZone.setDefault(zone);
    }
    String originated = request.replaceAll("(?s).*<MessageOriginated>\\s*(\\S+)\\s*</MessageOriginated>.*", "$1");
    long skew = java.time.Duration.between(java.time.OffsetDateTime.parse(originated).toInstant(), java.time.Instant.now()).toMinutes();
    assertTrue(Math.abs(skew) < 5, originated);
    assertTrue(request.contains("<Name qualifier=\"AS2\">Partner A &amp; Co</Name>"), request);
    CertificateExchangeMessage received = new CertificateExchangeMessage();
    assertEquals(1, received.parseMessage(request));
    assertEquals(cem.getRequestId(), received.getRequestId());
    CemTrustItem got = (CemTrustItem) received.getTrustItems().get(0);
    assertEquals("digitalSignature", got.getCertUsage());
    assertEquals("http://127.0.0.1/cem", got.getResponseUrl());

    received.attachCertificate("<cert1@example.com>", selfSignedCertificate(), null);
    assertEquals("CN=Partner A,O=Test", got.getIssuerName());
    EncodingException e = assertThrows(EncodingException.class, () -> received.attachCertificate("other@example.com", new byte[1], null));
    assertEquals(508, e.getCode());

    String response = received.toResponseXml();
    CertificateExchangeMessage answer = new CertificateExchangeMessage();
    assertEquals(2, answer.parseMessage(response));
    CemTrustItem status = (CemTrustItem) answer.getTrustItems().get(0);
    assertFalse(status.isAccepted());
    assertEquals(got.getSerialNumber(), status.getSerialNumber());
    assertEquals(0, new CertificateExchangeMessage().parseMessage("<other/>"));
    assertEquals(0, new CertificateExchangeMessage().parseMessage("<EDIINTCertificateExchangeRequest><a/"), "malformed XML is an empty document");
  }
}
