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

    /**
     * Orders a chain in place from the root down: each certificate after the one that issued it,
     * so the leaf comes last. Certificates whose issuer is not in the list start the order.
     */
    static void orderChain(java.util.Vector certificates) {
        java.util.Vector<X509Certificate> left = new java.util.Vector<>();
        for (Object o : certificates) left.add((X509Certificate) o);
        java.util.Vector<X509Certificate> ordered = new java.util.Vector<>();
        while (!left.isEmpty()) {
            X509Certificate next = left.get(0);
            for (X509Certificate c : left) {
                boolean issuerLeft = false;
                for (X509Certificate d : left)
                    if (d != c && d.getSubjectX500Principal().equals(c.getIssuerX500Principal())) issuerLeft = true;
                if (!issuerLeft) {
                    next = c;
                    break;
                }
            }
            left.remove(next);
            ordered.add(next);
        }
        certificates.clear();
        certificates.addAll(ordered);
    }
}
