package IxriRo;

/**
 * Stand-in for the GSS-API (Kerberos) sign-in of the SSH client: no Kerberos realm or KDC is
 * reachable here, so starting a context always refuses with an error; the callbacks are the ones
 * the SSH client hands in.
 */
abstract class KerberosContext {

    public void onLog(String msg) {
    }

    public abstract byte[] exchangeToken(byte[] token);

    public void onUsername(String user) {
    }

    public byte[] getMicData() {
        return new byte[0];
    }

    public void sendMic(byte[] mic) {
    }

    /** Runs a whole gssapi-with-mic exchange through the callbacks. */
    static void initialize(KerberosContext context, String user, String domain, String password, String target,
            String moduleOptions, String realm, String kdc, boolean autoSetProperties) {
        context.start(user, domain, password, target, moduleOptions, realm, kdc, autoSetProperties);
    }

    void start(String user, String domain, String password, String target, String moduleOptions, String realm,
            String kdc, boolean autoSetProperties) {
        onLog("GSS-API: no Kerberos service is available for " + target + ".");
        throw new ProtocolException(1050, "GSS-API authentication is not available: no Kerberos service.");
    }

    byte[] getToken() {
        return new byte[0];
    }

    void step(byte[] serverToken, byte[] mic) {
        throw new ProtocolException(1050, "GSS-API authentication is not available: no Kerberos service.");
    }

    byte[] getResponse() {
        return new byte[0];
    }
}
