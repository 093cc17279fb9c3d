package IxriRo;

/** The key exchange names and groups of {@link AlgorithmNames} as SshClient and SshServerConnection call them. */
final class KexAlgorithms {
    private KexAlgorithms() {
    }

    static final String kexNistP256 = AlgorithmNames.GSS_NISTP256_SHA256;
    static final String kexCurve25519 = AlgorithmNames.CURVE25519_SHA256_LIBSSH;
    static final String kexGroupExchangeSha256 = AlgorithmNames.DH_GEX_SHA256;
    static final String GEX_SHA256 = AlgorithmNames.DH_GEX_SHA256;
    static final int[] GROUP_BITS = AlgorithmNames.GEX_PRIME_SIZES;
    static final String[] GROUP_PRIMES = AlgorithmNames.GEX_PRIMES;

    /** Elliptic-curve exchanges, curve25519 included (both send one public point). */
    static boolean isEcdh(String kex) { return AlgorithmNames.isEcdh(kex) || AlgorithmNames.isCurve(kex); }
    static boolean isCurve25519(String kex) { return AlgorithmNames.isCurve(kex); }
    static boolean isGroupExchange(String kex) { return AlgorithmNames.isGroupExchange(kex); }
    static boolean isGssKex(String kex) { return AlgorithmNames.isGss(kex); }

    static int clampPreferredBits(int bits) { return Math.max(1024, Math.min(bits, 8192)); }
    static int clampMaxBits(int bits) { return Math.max(1024, Math.min(bits, 8192)); }

    /** DER-encoded OIDs of the GSS-API mechanisms offered; 1 selects Kerberos v5. */
    static String[] gssapiMechanisms(int which) {
        return new String[] { "1.2.840.113554.1.2.2" };
    }
}
