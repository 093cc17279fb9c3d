package IxriRo;

import java.security.cert.X509Certificate;

/** An X.509 certificate with its subject and issuer names at hand. */
class CertificateWrapper {
  public final X509Certificate certificate;

  CertificateWrapper(X509Certificate certificate) {
    this.certificate = certificate;
  }

  public String getSubject() {
    return certificate.getSubjectX500Principal().getName();
  }

  public String getIssuer() {
    return certificate.getIssuerX500Principal().getName();
  }
}
