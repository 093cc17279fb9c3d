package IxriRo;

import java.util.Vector;

/** The content of a PKCS#7 / CMS SignedData: here its certificates (java.security.cert.X509Certificate). */
class SignedData {
  public Vector certificates = new Vector();
}
