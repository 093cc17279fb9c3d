package IxriRo;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;

/**
 * Reads a PKCS#7 / CMS ContentInfo: its content type and, for SignedData (1.2.840.113549.1.7.2),
 * the certificates it carries (the JDK's CertificateFactory reads them); other content is kept as
 * the encoded [0] element.
 */
class PkcsParser {
  /** The content type and the decoded content (SignedData or byte[]). */
  static class Content {
    public String contentType = "";
    public Object content;
  }

  public Content contentInfo = new Content();

  public void decode(byte[] blob) throws ProtocolException {
    DerDecoder d = new DerDecoder(blob);
    d.beginSequence();
    contentInfo.contentType = d.readOid();
    if (contentInfo.contentType.equals("1.2.840.113549.1.7.2")) {
      SignedData data = new SignedData();
      try {
        data.certificates.addAll(CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(blob)));
      } catch (java.security.cert.CertificateException e) {
        throw new ProtocolException(e, 271, "Blob is not a correct PKCS7 structure.");
      }
      contentInfo.content = data;
    } else {
      contentInfo.content = d.hasMore() ? d.readEncoded() : null;
    }
  }
}
