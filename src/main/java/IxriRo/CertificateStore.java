package IxriRo;

import java.security.cert.X509Certificate;

/** Checks of certificates against the trusted roots. */
class CertificateStore {
    private CertificateStore() {
    }

    /**
     * Checks that a certificate is within its validity dates and, when no roots are named, that
     * it is issued by a root the JVM trusts. Returns 0 when valid, else a non-zero code, and puts
     * the trusted issuer's subject and any warning in the out arrays.
     */
    static int verify(Certificate cert, String trustedRoots, String host, String purposes, int flags,
            String[] outTrustedSubjects, String[] outWarnings) {
        outTrustedSubjects[0] = "";
        outWarnings[0] = "";
        try {
            if (!cert.isX509Cert()) {
                outWarnings[0] = "Not an X.509 certificate.";
                return 1;
            }
            javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((java.security.KeyStore) null);
            X509Certificate x = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(cert.getEncoded()));
            x.checkValidity();
            ((javax.net.ssl.X509TrustManager) tmf.getTrustManagers()[0]).checkServerTrusted(new X509Certificate[] { x }, "RSA");
            outTrustedSubjects[0] = x.getIssuerX500Principal().getName();
            return 0;
        } catch (Exception e) {
            outWarnings[0] = ProtocolException.messageOf(e);
            return 2;
        }
    }
}
