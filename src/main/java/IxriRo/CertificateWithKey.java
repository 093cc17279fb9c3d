package IxriRo;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/** A certificate that messages are signed with (with its private key) or encrypted to. */
public class CertificateWithKey {
  private final X509Certificate certificate;
  private final PrivateKey key;

  public CertificateWithKey(X509Certificate certificate, PrivateKey key) {
    this.certificate = certificate;
    this.key = key;
  }

  public X509Certificate getCertificate() {
    return certificate;
  }

  public PrivateKey getKey() {
    return key;
  }
}
