package WelvaLor;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * One trust element of an AS2 certificate exchange message (RFC 4823): a TrustRequest names a
 * certificate (by the Content-ID of the MIME part that carries it, and by issuer and serial
 * number) with its usage, response URL and respond-by date; a TrustResponse accepts or rejects
 * the certificate it references.
 */
class CemTrustItem {
  private String certUsage = "";
  private String responseUrl = "";
  private String respondByDate = "";
  private String contentId = "";
  private String issuerName = "";
  private String serialNumber = "";
  private boolean accepted;
  private String reasonForRejection = "";
  private byte[] certificate = null;

  CemTrustItem(boolean accepted) {
    this.accepted = accepted;
  }

  public String getContentId() { return contentId; }
  public void setContentId(String id) { contentId = id; }
  public String getCertUsage() { return certUsage; }
  public void setCertUsage(String usage) { certUsage = usage; }
  public String getResponseUrl() { return responseUrl; }
  public void setResponseUrl(String url) { responseUrl = url; }
  public String getRespondByDate() { return respondByDate; }
  public void setRespondByDate(String date) { respondByDate = date; }
  public String getIssuerName() { return issuerName; }
  public String getSerialNumber() { return serialNumber; }
  public boolean isAccepted() { return accepted; }
  public void setAccepted(boolean b) { accepted = b; }
  public String getReasonForRejection() { return reasonForRejection; }
  public void setReasonForRejection(String reason) { reasonForRejection = reason; }
  public byte[] getCertificate() { return certificate; }

  /** Takes the certificate (DER, or base-64 when certData is null) and reads its issuer and serial number. */
  public void setCertificate(byte[] certData, String base64EncodedCert) throws EncodingException {
    byte[] der = certData != null && certData.length > 0 ? certData : Base64.getMimeDecoder().decode(base64EncodedCert);
    try {
      X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
      issuerName = cert.getIssuerX500Principal().getName();
      serialNumber = cert.getSerialNumber().toString();
    } catch (Exception e) {
      throw new EncodingException(508, "CEM Error: the attached certificate cannot be read: " + e.getMessage());
    }
    certificate = der;
  }

  private static String esc(String v) {
    return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private String issuerSerial(String indent) {
    return indent + "  <ds:X509IssuerName>" + esc(issuerName) + "</ds:X509IssuerName>\r\n"
        + indent + "  <ds:X509SerialNumber>" + esc(serialNumber) + "</ds:X509SerialNumber>\r\n";
  }

  /** With keys, the certificate's issuer and serial number are written beside its Content-ID. */
  public String toRequestXml(boolean includeKeys) throws EncodingException {
    StringBuilder sb = new StringBuilder("  <TrustRequest>\r\n");
    sb.append("    <CertUsage>").append(esc(certUsage)).append("</CertUsage>\r\n");
    sb.append("    <ResponseURL>").append(esc(responseUrl)).append("</ResponseURL>\r\n");
    sb.append("    <RespondByDate>").append(esc(respondByDate)).append("</RespondByDate>\r\n");
    sb.append("    <EndEntity>\r\n");
    sb.append("      <CertificateContentID>").append(esc(contentId)).append("</CertificateContentID>\r\n");
    if (includeKeys) sb.append("      <ds:X509IssuerSerial>\r\n").append(issuerSerial("      ")).append("      </ds:X509IssuerSerial>\r\n");
    sb.append("    </EndEntity>\r\n");
    return sb.append("  </TrustRequest>\r\n").toString();
  }

  /** With keys, the certificate the answer is about is referenced by issuer and serial number. */
  public String toResponseXml(boolean includeKeys) throws EncodingException {
    StringBuilder sb = new StringBuilder("  <TrustResponse>\r\n");
    sb.append("    <CertStatus>").append(accepted ? "Accepted" : "Rejected").append("</CertStatus>\r\n");
    if (!accepted) sb.append("    <ReasonForRejection>").append(esc(reasonForRejection)).append("</ReasonForRejection>\r\n");
    if (includeKeys) sb.append("    <CertificateReference>\r\n").append(issuerSerial("    ")).append("    </CertificateReference>\r\n");
    return sb.append("  </TrustResponse>\r\n").toString();
  }

  private static String read(XmlPathReader r, String path) {
    TextBuffer t = new TextBuffer();
    r.readText(path, t);
    return t.getText();
  }

  public void loadTrustRequest(String xml) {
    XmlPathReader r = new XmlPathReader(null, new Object());
    r.load(xml);
    certUsage = read(r, "/TrustRequest/CertUsage");
    responseUrl = read(r, "/TrustRequest/ResponseURL");
    respondByDate = read(r, "/TrustRequest/RespondByDate");
    contentId = read(r, "/TrustRequest/EndEntity/CertificateContentID");
    issuerName = read(r, "/TrustRequest/EndEntity/ds:X509IssuerSerial/ds:X509IssuerName");
    serialNumber = read(r, "/TrustRequest/EndEntity/ds:X509IssuerSerial/ds:X509SerialNumber");
  }

  public void loadTrustResponse(String xml) {
    XmlPathReader r = new XmlPathReader(null, new Object());
    r.load(xml);
    accepted = read(r, "/TrustResponse/CertStatus").equalsIgnoreCase("Accepted");
    reasonForRejection = read(r, "/TrustResponse/ReasonForRejection");
    issuerName = read(r, "/TrustResponse/CertificateReference/ds:X509IssuerName");
    serialNumber = read(r, "/TrustResponse/CertificateReference/ds:X509SerialNumber");
  }
}
