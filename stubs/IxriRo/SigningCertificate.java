package IxriRo;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Stand-in for the certificate-store entry that the OFTP commands are signed with (the product's
 * certificate component is not part of this code): a private key and, if known, its certificate.
 */
public class SigningCertificate
{
  private final PrivateKey key;
  private final X509Certificate certificate;

  public SigningCertificate(PrivateKey key, X509Certificate certificate)
  {
    this.key = key;
    this.certificate = certificate;
  }

  public PrivateKey getKey()
  {
    return key;
  }

  public X509Certificate getCertificate()
  {
    return certificate;
  }
}
