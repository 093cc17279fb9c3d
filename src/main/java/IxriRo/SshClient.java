package IxriRo;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Hashtable;
import java.util.Vector;

/**
 * SSH client eventing protocol implementation.
 */
public class SshClient extends SshTransport {

    private static final byte[] defaultMarker = new byte[]{ (byte) 0x2A };
    /**
     * When set, its public key is compared with the server's on the first key exchange, and the
     * result of that comparison replaces the acceptAnyServerCert starting value. A mismatch is
     * therefore rejected even with AcceptAnyServerCert on, unless a later check accepts the key.
     */
    private Certificate expectedHostKey = null;
    /**
     * Starting acceptance value for the first host key. The expected-key comparison, X.509
     * verification and the verify callback can still turn it to false.
     */
    private boolean acceptAnyServerCert = false;
    /**
     * Comma-separated fingerprints compared case-insensitively with the server key's fingerprint,
     * first in the configured hash and then in the other preferred hashes. A match can only turn
     * acceptance on.
     */
    private String acceptedFingerprints = "";
    /**
     * Key string in the three-field form read by openChannelWithArgs. Its decoded blob must equal
     * the CA key inside a valid signed host certificate for the CA check to accept. Setting it
     * through setServerCaKey also rewrites the offered host key algorithms.
     */
    private String serverCaKey = "";
    /**
     * Client certificate string in the same three-field form. When non-empty, public key
     * authentication sends its decoded blob and first field instead of calling
     * chooseSigningAlgorithm.
     */
    private String signedSshCert = "";
    private String username = "";
    private String password = "";
    /**
     * Host key accepted on the first key exchange of a connection. Null means the next reply goes
     * through full verification; non-null means a re-key must present the same public key.
     * resetConnectionState clears it.
     */
    private Certificate serverHostKey = null;
    /**
     * Pattern passed to PatternMatcher.matches together with each lowercased, trimmed
     * keyboard-interactive prompt. A match pre-fills that prompt's response with the stored
     * password before the prompt callback runs.
     */
    private String passwordPrompt = "";

    /** Authentication mode; 99 selects custom authentication, 5 GSSAPI with MIC. */
    private int authMode = 2;

    /** When true, sends "none" as the first authentication method. */
    private boolean useNone = true;

    /**
     * When true, authenticate marks each method it tries so that method is not chosen again later
     * in the loop. When false, a method that failed can be picked again.
     */
    private boolean doNotRepeatAuthMethods = true;
    private String kerberosRealm = null;

    /** The Kerberos service principal; empty selects "host/" and the SSH host. */
    private String getKerberosTarget() {
        return "";
    }

    private boolean kerberosDelegation = true;
    /**
     * When true, a public key signature answered with failure and no partial success is turned
     * into a success reply inside authenticate.
     */
    private boolean allowRejectedSignature = false;
    private int gssapiMechanisms = 0;
    private String kerberosModuleOptions = null;
    private String kerberosKdc = null;
    private boolean autoSetKerberosProps = false;
    /**
     * A value greater than zero enables the reconnect path in handleReceiveError; connect also
     * checks for the value 2.
     */
    private int autoReconnect = 0;
    /**
     * Number of attempts after which reconnectIfDue stops trying; 0 or a negative value never
     * stops it.
     */
    private int maxRetryCount = 0;
    /**
     * Seconds between reconnection attempts, converted to milliseconds when reconnectIfDue
     * schedules the next attempt.
     */
    private int retryInterval = 5;
    /**
     * The value 0 keeps the text from Certificate.getFingerprint. Any other value strips the
     * colons and passes the result through hexToBytes and bytesToHex, both for the SSHFingerPrint*
     * properties and for fingerprint matching.
     */
    private int fingerprintEncoding = 0;
    private String fingerprintHashAlgorithm = "SHA256";
    /**
     * Holds the server key only while onHostKeyVerify runs, so the SSHFingerPrint* properties
     * return a value only when they are read from inside that callback.
     */
    private Certificate currentHostKey = null;
    /**
     * Wall-clock time in milliseconds before which reconnectIfDue does nothing. The value 0 makes
     * the first attempt due at once.
     */
    private long nextReconnectTime = 0L;
    /**
     * Consecutive failed reconnection attempts. Reset to 0 after a successful connect or a 301
     * error.
     */
    private int reconnectAttempts = 0;
    /**
     * Set after a successful connection, and by connect in AutoReconnect mode 2. Cleared by
     * logoff, an aborted attempt, a 301 error or exhausted retries. handleReceiveError reconnects
     * only while it is set.
     */
    private boolean reconnectPending = false;
    /**
     * Re-entry guard: while an attempt runs, a nested call to reconnectIfDue, for example through
     * a receive error raised during that same connect, returns at once.
     */
    private boolean reconnecting = false;
    private int enablePageantAuth = 0;
    /**
     * After a full authentication failure, lets authenticate retry password once with a prompted
     * password, or switch to keyboard-interactive if that method has not been tried.
     */
    private boolean fallbackKeyboardAuth = false;
    /**
     * On logoff, polls the connection until the channel table is empty before closing.
     */
    private boolean waitForChannelClose = true;
    /**
     * On logoff, polls until the server ends the connection instead of closing it locally.
     */
    private boolean waitForServerDisconnect = false;
    /**
     * True only during the logoff sequence in setConnected(false); its finally block resets it.
     */
    protected boolean loggingOff = false;
    /**
     * After a failure without partial success, keeps the loop going while another advertised
     * method is still untried and has what it needs.
     */
    private boolean tryAllAvailableAuthMethods = false;
    /**
     * Allows password authentication without a stored password by prompting through
     * onKeyboardPrompt. It also makes authenticate switch to password after another method fails.
     */
    private boolean fallbackPasswordAuth = false;
    /**
     * First GSS-API token produced by beginKerberosExchange; it is sent in the GSS key exchange
     * init packet.
     */
    private byte[] kerberosToken = null;
    /**
     * Token from the server's GSS key exchange completion, if the server sent one.
     * continueKerberos passes it to the context.
     */
    private byte[] serverKerberosToken = null;
    /**
     * Created by beginKerberosExchange during a GSS key exchange and stepped again by
     * continueKerberos. gssapi-keyex authentication therefore needs that exchange to have run
     * first.
     */
    private KerberosContext kerberosContext = null;

    // -- Event Handling --

    /** Called after a reconnection attempt succeeded. */
    protected void onConnected() {
    }

    /** Called when a reconnection attempt failed. */
    protected void onConnectAttempt(int code, String description, int attempt, int maxRetries) {
    }

    /**
     * Attempts the SSH connection, firing the reconnection progress event first.
     */
    protected void attemptConnect() {
        // Skip if already connected (e.g., by a previous auto-reconnect attempt)
        if (isConnected()) {
            // Returning here leaves reconnectAttempts alone, and reconnectIfDue then treats the
            // call as a success and resets the counter.
            return;
        }

        // One-element array so the progress callback can set it to abort this attempt.
        boolean[] connectionAttempt = new boolean[]{
            false
        };
        // Attempts left after this one, or -1 when retries are unlimited. With MaxRetryCount 3 and
        // one earlier failure this gives 3 - 1 - 1 = 1.
        int maxAttempts = getMaxRetryCount() <= 0 ? -1 : getMaxRetryCount() - reconnectAttempts - 1;
        // Passes the host, port, 1-based attempt number, attempts left, MaxRetryCount and
        // RetryInterval, followed by two zeros and the abort flag.
        onKexProgress(
            getHost(),
            getPort(),
            reconnectAttempts + 1,
            maxAttempts,
            getMaxRetryCount(),
            getRetryInterval(),
            0,
            0,
            connectionAttempt
        );

        // An aborted attempt also stops later automatic reconnects, because handleReceiveError
        // reconnects only while reconnectPending is set.
        if (connectionAttempt[0]) {
            reconnectPending = false;
            return;
        }

        // setConnected(true) runs the full handshake and takes the same lock itself; Java monitors
        // are reentrant, so holding the lock here keeps the success check and counter reset in one
        // critical section.
        synchronized (connectionLock) {
            try {
                setConnected(true);
                // Only fire connected event if the connection actually succeeded.
                if (isConnected()) {
                    reconnectAttempts = 0;
                    onConnected();
                }
            } catch (Exception e) {
                // Events fire only if the connection is still down. The error is then rethrown so
                // reconnectIfDue can count the failure.
                if (!isConnected()) {
                    onWarning(ProtocolException.codeOf(e), ProtocolException.describe(e));
                    onConnectAttempt(ProtocolException.codeOf(e), ProtocolException.describe(e), reconnectAttempts + 1, maxAttempts);
                }
                throw new ProtocolException(e);
            }
        }
    }

    /**
     * Checks if a reconnection attempt is due and conditions are met,
     * then reconnects.
     */
    protected void reconnectIfDue() {
        if (reconnecting) {
            return;
        }

        // With MaxRetryCount 3, attempts stop once three have failed in a row.
        if (getMaxRetryCount() > 0 && reconnectAttempts >= getMaxRetryCount()) {
            return;
        }

        long now = System.currentTimeMillis();
        // Too early: RetryInterval has not yet passed since the previous attempt ended.
        if (now < nextReconnectTime) {
            return;
        }

        try {
            // Set flag to prevent re-entering this method.
            reconnecting = true;
            attemptConnect();
            reconnectAttempts = 0;
        } catch (Exception e) {
            // Failures are swallowed here; callers only see their effect on the counters and on
            // reconnectPending.
            reconnectAttempts++;
            // Non-retriable errors surface with code 301 and stop reconnect.
            if (e instanceof ProtocolException && ((ProtocolException) e).getCode() == 301) {
                reconnectPending = false;
                reconnectAttempts = 0;
            }
        } finally {
            // Clear pending when all retries are exhausted (reconnectAttempts >= maxRetryCount).
            // MaxRetryCount=0 means unlimited retries.
            if (reconnectPending && getMaxRetryCount() > 0 && reconnectAttempts >= getMaxRetryCount()) {
                // With MaxRetryCount 3 and three failures, pending is cleared so later receive
                // errors are thrown again. Warning 1037 fires only if the client is still
                // disconnected.
                reconnectPending = false;
                if (!isConnected()) {
                    onWarning(1037, "Reconnection attempts stopped. MaxRetryCount reached.");
                }
            }
            // The interval counts from the end of this attempt, whether it succeeded or not.
            // RetryInterval 5 puts the next due time 5000 ms after now.
            nextReconnectTime = System.currentTimeMillis() + retryInterval * 1000;
            reconnecting = false;
        }
    }

    /**
     * Handles receive failures; reconnects when auto-reconnect is active.
     *
     * @param errorCode the error code from the receive failure
     * @throws ProtocolException when the failure is not handled by reconnecting
     */
    @Override
    void handleReceiveError(int errorCode) throws ProtocolException {
        // The base handler's exception is held instead of thrown, so the reconnect path can run
        // first.
        Exception originalError = null;

        try {
            super.handleReceiveError(errorCode);
        } catch (Exception e) {
            originalError = e;
        }

        // Reconnect only when auto-reconnect is on, a reconnect is pending and no attempt is
        // already running. On this path an error is reported as a warning rather than thrown.
        if (!reconnecting && reconnectPending && getAutoReconnect() > 0) {
            if (originalError != null) {
                onWarning(ProtocolException.codeOf(originalError), ProtocolException.describe(originalError));
                resetPendingState();
            }
            // reconnectIfDue may do nothing, for example if the interval has not passed or retries
            // are used up. The original error is not rethrown in that case either.
            synchronized (connectionLock) {
                reconnectIfDue();
            }
        } else if (originalError != null) {
            throw new ProtocolException(originalError);
        }
    }

    // -- Properties --
    @Override
    protected String configure(PropertyRequest req) {
        // Property names are matched in order. A get returns the value as text; a set stores it
        // and reaches the final empty-string return. Get-only and set-only names fail their branch
        // test in the other direction and, like unknown names, reach super.configure.
        if (req.isNamed("UseNone")) {
            if (req.isGet()) {
                return "" + useNone;
            }
            useNone = req.getBool();
        } else if (req.isNamed("AcceptAnyServerCert") || req.isNamed("SSHAcceptAnyServerHostKey")) {
            if (req.isGet()) {
                return "" + isAcceptAnyServerCert();
            }
            setAcceptAnyServerCert(req.getBool());
        } else if (req.isNamed("SSHAcceptServerHostKeyFingerPrint")) {
            if (req.isGet()) {
                return acceptedFingerprints;
            }
            acceptedFingerprints = req.getString();
        } else if (req.isNamed("SSHAcceptServerCAKey")) {
            if (req.isGet()) {
                return getServerCaKey();
            }
            setServerCaKey(req.getString());
        } else if (req.isNamed("DoNotRepeatAuthMethods")) {
            if (req.isGet()) {
                return "" + doNotRepeatAuthMethods;
            }
            doNotRepeatAuthMethods = req.getBool();
        } else if (req.isNamed("ClientSSHVersion") || req.isNamed("ClientSSHVersionString")) {
            if (req.isGet()) {
                return getLocalVersion();
            }
            setLocalVersion(req.getString());
        } else if ((req.isNamed("ServerSSHVersion") || req.isNamed("ServerSSHVersionString")) && req.isGet()) {
            return getServerVersion();
        } else if (req.isNamed("KerberosRealm")) {
            if (req.isGet()) {
                return kerberosRealm;
            }
            kerberosRealm = req.getNullStr();
        } else if (req.isNamed("KerberosModuleOptions")) {
            if (req.isGet()) {
                return kerberosModuleOptions;
            }
            kerberosModuleOptions = req.getString();
        } else if (req.isNamed("KerberosKDC")) {
            if (req.isGet()) {
                return kerberosKdc;
            }
            kerberosKdc = req.getString();
        } else if (req.isNamed("AutoSetKerberosProps")) {
            if (req.isGet()) {
                return "" + autoSetKerberosProps;
            }
            autoSetKerberosProps = req.getBool();
        } else if (req.isNamed("KerberosDelegation")) {
            if (req.isGet()) {
                return "" + kerberosDelegation;
            }
            kerberosDelegation = req.getBool();
        } else if (req.isNamed("GSSAPIMechanisms")) {
            if (req.isGet()) {
                return "" + getGssapiMechanisms();
            }
            setGssapiMechanisms(req.getInt());
        } else if (req.isNamed("PreferredDHGroupBits")) {
            if (req.isGet()) {
                return "" + dhPreferredBits;
            }
            // Clamped by KexAlgorithms before it is stored. sendDhGroupInit sends the preferred
            // and maximum values with a fixed minimum of 1024.
            dhPreferredBits = KexAlgorithms.clampPreferredBits(req.getInt());
        } else if (req.isNamed("MaxDHGroupBits")) {
            if (req.isGet()) {
                return "" + dhMaxBits;
            }
            dhMaxBits = KexAlgorithms.clampMaxBits(req.getInt());
        } else if (req.isNamed("AllowRejectedSignature")) {
            if (req.isGet()) {
                return "" + allowRejectedSignature;
            }
            allowRejectedSignature = req.getBool();
        } else if (req.isNamed("UpdateTerminalSize") && !req.isGet()) {
            // Expects "channelId,cols,rows,useChars", such as "3,80,24,false". Any other number of
            // parts is ignored, and the set still returns an empty string.
            String[] parts = ByteCodec.split(req.getString(), ",");
            if (parts.length == 4) {
                updateTerminalSize(
                    getChannel(parts[0]),
                    (int) ByteCodec.parseLong(parts[1]),
                    (int) ByteCodec.parseLong(parts[2]),
                    parts[3].compareToIgnoreCase("true") == 0);
            }
        } else if (req.isNamed("SignedSSHCert")) {
            if (req.isGet()) {
                return "" + signedSshCert;
            }
            signedSshCert = req.getString();
        } else if (req.isNamed("SSHPubKeyAuthSigAlgorithms")) {
            if (req.isGet()) {
                return getPublicKeyAlgorithms();
            }
            setPublicKeyAlgorithms(req.getString());
        } else if (req.isNamed("PasswordPrompt")) {
            if (req.isGet()) {
                return passwordPrompt;
            }
            passwordPrompt = req.getString();
        } else if (req.isNamed("AutoReconnect")) {
            if (req.isGet()) {
                return "" + autoReconnect;
            }
            autoReconnect = req.getInt();
        } else if (req.isNamed("MaxRetryCount")) {
            if (req.isGet()) {
                return "" + maxRetryCount;
            }
            maxRetryCount = req.getInt();
        } else if (req.isNamed("RetryInterval")) {
            if (req.isGet()) {
                return "" + retryInterval;
            }
            retryInterval = req.getInt();
        } else if (req.isNamed("SSHFingerprintHashAlgorithm")) {
            if (req.isGet()) {
                return getFingerprintHashAlgorithm();
            }
            setFingerprintHashAlgorithm(req.getString());
        } else if (req.isNamed("SSHFingerprintEncoding")) {
            if (req.isGet()) {
                return "" + fingerprintEncoding;
            }
            fingerprintEncoding = req.getInt();
        } else if (req.isNamed("EnablePageantAuth")) {
            if (req.isGet()) {
                return "" + enablePageantAuth;
            }
            enablePageantAuth = req.getInt();
        } else if (req.isNamed("FallbackKeyboardAuth")) {
            if (req.isGet()) {
                return "" + fallbackKeyboardAuth;
            }
            fallbackKeyboardAuth = req.getBool();
        } else if (req.isNamed("FallbackPasswordAuth")) {
            if (req.isGet()) {
                return "" + fallbackPasswordAuth;
            }
            fallbackPasswordAuth = req.getBool();
        } else if (req.isNamed("WaitForServerDisconnect")) {
            if (req.isGet()) {
                return "" + waitForServerDisconnect;
            }
            waitForServerDisconnect = req.getBool();
        } else if (req.isNamed("WaitForChannelClose")) {
            if (req.isGet()) {
                return "" + waitForChannelClose;
            }
            waitForChannelClose = req.getBool();
        } else if (req.isNamed("TryAllAvailableAuthMethods")) {
            if (req.isGet()) {
                return "" + tryAllAvailableAuthMethods;
            }
            tryAllAvailableAuthMethods = req.getBool();
        } else if (req.isNamed("SSHFingerPrintMD5") && req.isGet()) {
            // currentHostKey is non-null only inside onHostKeyVerify, so outside that callback
            // these gets fall through to the empty-string return.
            if (currentHostKey != null) {
                return (fingerprintEncoding == 0) ? currentHostKey.getFingerprint("") : ByteCodec.bytesToHex(ByteCodec.hexToBytes(currentHostKey.getFingerprint("").replace(":", "")));
            }
        } else if (req.isNamed("SSHFingerPrintSHA1") && req.isGet()) {
            if (currentHostKey != null) {
                return (fingerprintEncoding == 0) ? currentHostKey.getFingerprint("SHA1") : ByteCodec.bytesToHex(ByteCodec.hexToBytes(currentHostKey.getFingerprint("SHA1").replace(":", "")));
            }
        } else if (req.isNamed("SSHFingerPrintSHA256") && req.isGet()) {
            if (currentHostKey != null) {
                return (fingerprintEncoding == 0) ? currentHostKey.getFingerprint("SHA256") : ByteCodec.bytesToHex(ByteCodec.hexToBytes(currentHostKey.getFingerprint("SHA256").replace(":", "")));
            }
        } else if (req.isNamed("SendExtInfoC")) {
            if (req.isGet()) {
                return "" + sendExtInfo;
            }
            sendExtInfo = req.getBool();
        }
        else {
            return super.configure(req);
        }

        return "";
    }

    /**
     * Whether user authentication has completed on the current connection.
     */
    public boolean isSessionActive() {
        return sessionActive;
    }

    /**
     * The AutoReconnect mode.
     */
    public int getAutoReconnect() {
        return autoReconnect;
    }

    /**
     * The maximum number of reconnection attempts; 0 means unlimited.
     */
    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    /**
     * The interval between reconnection attempts, in seconds.
     */
    public int getRetryInterval() {
        return retryInterval;
    }

    /**
     * Holds the expected host key for verification.
     */
    public Certificate getExpectedHostKey() {
        return expectedHostKey;
    }

    /**
     * Whether the server's host key is accepted unless a later check rejects it.
     */
    public boolean isAcceptAnyServerCert() {
        return acceptAnyServerCert;
    }

    /**
     * The username credential used for user authentication.
     */
    public String getUsername() {
        return username;
    }

    /**
     * The password credential used for user authentication.
     */
    public String getPassword() {
        return password;
    }

    /**
     * The authentication mode; 99 selects custom authentication, 5 GSSAPI with MIC.
     */
    public int getAuthMode() {
        return authMode;
    }

    public int getGssapiMechanisms() {
        return gssapiMechanisms;
    }

    /**
     * CA public key accepted for signed host keys.
     */
    public String getServerCaKey() {
        return serverCaKey;
    }

    public void setAutoReconnect(int autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public void setExpectedHostKey(Certificate value) {
        expectedHostKey = value;
    }

    public void setAcceptAnyServerCert(boolean value) {
        acceptAnyServerCert = value;
    }

    public void setUsername(String value) {
        username = value;
    }

    public void setPassword(String value) {
        password = value;
    }

    public void setAuthMode(int value) {
        authMode = value;
    }

    public void setGssapiMechanisms(int value) {
        gssapiMechanisms = value;
    }

    // -- Methods --

    public void setServerCaKey(String serverCaKey) {
        this.serverCaKey = serverCaKey;

        // Rebuilds the host key algorithm list offered in key exchange from the current list.
        String[] algorithms = getHostKeyAlgorithmArray();
        Vector<String> algList = new Vector<>();
        // When a CA key is configured, an extra host key algorithm entry goes first.
        if (!ByteCodec.isEmpty(serverCaKey)) {
            algList.add("");
        }
        // The filter drops the same literal that is prepended above, so that entry appears only at
        // the front and only while a CA key is set.
        for (int i = 0; i < algorithms.length; i++) {
            if (!algorithms[i].equalsIgnoreCase("")) {
                algList.add(algorithms[i]);
            }
        }
        String[] finalAlgs = new String[algList.size()];
        for (int i = 0; i < algList.size(); i++) {
            finalAlgs[i] = algList.get(i);
        }
        // The rebuilt list replaces the base class's host key algorithms.
        super.setHostKeyAlgorithms(finalAlgs);
    }

    public void setFingerprintHashAlgorithm(String algorithm) {
        this.fingerprintHashAlgorithm = algorithm;
    }

    public String getFingerprintHashAlgorithm() {
        return fingerprintHashAlgorithm;
    }

    /**
     * Resets the component and its properties.
     */
    @Override
    public void resetConnection() {
        super.resetConnection();

        // Re-initialize properties in case of connection reset
        resetClientSettings();
    }

    /**
     * Re-initializes properties.
     */
    private void resetClientSettings() {
        // Restores the defaults for credentials, host key checks, authentication, Kerberos and
        // reconnect state. Fingerprint encoding and hash, the fallback and wait flags,
        // TryAllAvailableAuthMethods, EnablePageantAuth and currentHostKey are not reset and keep
        // their values.
        expectedHostKey = null;
        acceptAnyServerCert = false;
        acceptedFingerprints = "";
        serverCaKey = "";
        signedSshCert = "";
        username = "";
        password = "";
        serverHostKey = null;
        passwordPrompt = "";
        authMode = 2;
        useNone = true;
        doNotRepeatAuthMethods = true;
        kerberosRealm = null;
        kerberosDelegation = true;
        allowRejectedSignature = false;
        gssapiMechanisms = 0;
        kerberosModuleOptions = null;
        kerberosKdc = null;
        autoSetKerberosProps = false;
        autoReconnect = 0;
        maxRetryCount = 0;
        retryInterval = 5;
        nextReconnectTime = 0L;
        reconnectAttempts = 0;
        reconnectPending = false;
        reconnecting = false;

        // Also resets the advertised local version string and the preferred group size to 2048
        // bits; MaxDHGroupBits is left unchanged.
        setLocalVersion("SSH-2.0-IPWorks SSH Client 2024");
        dhPreferredBits = 2048;
    }

    /**
     * Connects to the SSHHost.
     *
     * @param host the host of the SSH endpoint
     * @param port the port of the SSH endpoint
     */
    public void connect(String host, int port) {
        // setConnected(true) performs the whole handshake. The finally block runs whether it
        // succeeded or threw, and any exception still propagates after cleanup.
        synchronized (connectionLock) {
            try {
                this.setHost(host);
                this.setPort(port);
                setConnected(true);
            } finally {
                // AutoReconnect mode 2 also schedules reconnection after a failed connect.
                if (getAutoReconnect() == 2) {
                    reconnectPending = true;
                }
                // cleanupSession and onLogoffEnd run on success as well as on failure.
                cleanupSession();
                onLogoffEnd();
            }
        }
    }

    /**
     * Sets whether or not the client is connected to the SSHHost.
     */
    @Override
    public void setConnected(boolean value) {
        synchronized (connectionLock) {
            if (value) {
                // handle case where not disconnected before reconnecting
                if (isConnected()) {
                    throw new ProtocolException(104, "Already connected. If you want to reconnect, close the current connection first.");
                }
                try {
                    // resetConnectionState does transport setup, key exchange and authentication.
                    // reconnectPending is set only after all of these return normally.
                    resetConnectionState();
                    reconnectPending = true;
                } catch (Exception e) {
                    // Closes the half-open transport. A ProtocolException is rewrapped as it is;
                    // any other exception becomes code 1036 with its description appended.
                    super.setConnected(false);
                    if (e instanceof ProtocolException) {
                        throw new ProtocolException(e);
                    }
                    String msg = "SSH connection failed: " + ProtocolException.describe(e);
                    throw new ProtocolException(e, 1036, msg);
                }
            } else if (isConnected()) {
                onLogoffStart();
                // Cleared first so that receive errors during logoff are thrown instead of
                // starting a reconnect.
                reconnectPending = false;
                loggingOff = true;
                try {
                    // Each channel's onLogoff runs before the disconnect message is sent; an
                    // exception from one channel does not stop the others.
                    Hashtable tbl = getChannels();
                    ValueSource keys = MapSupport.keys(tbl);
                    while (keys.isReady()) {
                        String key = (String) keys.getValue();
                        try {
                            ((ChannelBase) MapSupport.get(tbl, key)).onLogoff();
                        } catch (Exception ignored) {
                        }
                    }
                    // Reason code 11 is SSH_DISCONNECT_BY_APPLICATION in the SSH transport
                    // protocol.
                    sendDisconnect(11, "logoff");

                    // only wait for remote closure if requested and enabled
                    boolean waitForClosure = logoffWait
                        && (waitForChannelClose || waitForServerDisconnect);

                    // waitForClosure gates only prepareLogoff and the final cleanupSession. The
                    // channel-close and server-disconnect waits check their own flags, without
                    // logoffWait.
                    try {
                        if (waitForClosure) {
                            prepareLogoff();
                        }
                        if (waitForChannelClose) {
                            // Polls until the channel table is empty or the connection drops.
                            while (isConnected() && MapSupport.size(tbl) > 0) {
                                pollConnection();
                            }
                        }
                    } finally {
                        // The channel table is emptied even when the wait ended with an exception.
                        tbl.clear();
                        if (waitForServerDisconnect) {
                            // Waits for the server to close the connection. Without this flag the
                            // connection is closed locally at once.
                            while (isConnected()) {
                                pollConnection();
                            }
                        } else {
                            // close the connection locally
                            super.setConnected(false);
                        }

                        if (waitForClosure) {
                            cleanupSession();
                        }
                    }
                } finally {
                    loggingOff = false;
                }
            }
        }
    }

    private void onLogoffStart() {
    }

    /**
     * Opens the transport and authenticates for the connection service.
     */
    @Override
    protected void resetConnectionState() {
        // The order matters. The old host key is forgotten so the coming key exchange runs full
        // verification, the port falls back to defaultPort when it is not positive, the session
        // starts, the base class does its part, and only then is ssh-connection authenticated.
        resetPendingState();
        serverHostKey = null;
        if (getPort() <= 0) setPort(defaultPort);
        setInitialized(true);
        startSession(true, true);
        super.resetConnectionState();
        authenticate("ssh-connection");
        cleanupSession();
    }

    private void onLogoffEnd() {
    }

    /**
     * Logs off from the server and closes the connection.
     */
    public void logoff() {
        writeLog(1, "Starting SSH client logoff", "Info");
        setConnected(false);
    }

    public void forceDisconnect() {
        startKeyExchange();
    }

    /**
     * Opens a channel and returns its id.
     */
    public String openSessionChannel(String args) {
        ChannelBase channel = openChannelWith(args, (Object[]) null);
        // The channel id is returned as decimal text.
        return "" + channel.getId();
    }

    /**
     * Opens a direct-tcpip channel to the given host and port and returns its id.
     */
    public String openChannel(String host, int port, String originatorHost, int originatorPort) {
        ChannelBase channel = super.openChannelWithPorts(host, port, originatorHost, originatorPort);
        return "" + channel.getId();
    }

    public void openTerminal(String channelId, String termType, int widthInChars, int heightInChars, boolean pixelsInsteadChars, String terminalModesStr) {
        openTerminalChannel(getChannel(channelId), termType, widthInChars, heightInChars, pixelsInsteadChars, terminalModesStr);
    }

    /**
     * This method starts a service or subsystem.
     */
    public void startService(String channelId, String service, String serviceName) {
        startChannelService(getChannel(channelId), service, serviceName);
    }

    @Override
    protected void initHook() {
        setDefaultPort(22);
    }

    @Override
    protected String pickCommonAlgorithm(String[] clientAlgs, String[] serverAlgs) {
        return findCommon(clientAlgs, serverAlgs);
    }

    @Override
    public void setDhPublicValue(BigInteger value) {
        // Stores the client's DH public value e, which handleDhGroupReply sends in the group
        // exchange init.
        kexE = value;
    }

    public void setDhPublicKey(BigInteger value) {
        // Stores the server's value f from the reply; prepareExchangeData combines it with
        // dhPrivate.
        kexF = value;
    }

    public void setLocalPublicValue(byte[] value) {
        // Client's ECDH public value. The GSS init packet also carries it.
        ecdhClientPublic = value;
    }

    public void setPeerPublicValue(byte[] value) {
        // Server's ECDH point from the reply, combined with ecKeyParams in prepareExchangeData.
        ecdhServerPublic = value;
    }

    @Override
    public void prepareExchangeData() {
        // Curve25519 takes the elliptic-curve path; every other algorithm uses finite-field DH
        // with the negotiated prime and generator.
        if (KexAlgorithms.isEcdh(keyExchangeAlgorithm)
            || KexAlgorithms.isCurve25519(keyExchangeAlgorithm)) {
            byte[] sharedSecretKey = null;
            try {
                // The server's bytes are wrapped in an EcPoint with the curve generator and
                // combined with the local key pair.
                sharedSecretKey = AeadCipher.computeEcdhSecret(ecKeyParams,
                    new EcPoint(ecKeyParams.generator, ecdhServerPublic));
            } catch (Exception e) {
                // Failures are reported as a warning and then thrown, as 1038 for the elliptic
                // case and 1034 for DH.
                onWarning(1038, ProtocolException.describe(e));
                throw new ProtocolException(1038, ProtocolException.describe(e));
            }
            // Signum 1 keeps the secret non-negative even when its first byte has the top bit set.
            sharedSecret = new BigInteger(1, sharedSecretKey);
        } else {
            try {
                sharedSecret = AeadCipher.computeDhSecret(kexF, dhPrivate, dhPrime, dhGenerator);
            } catch (Exception e) {
                onWarning(1034, ProtocolException.describe(e));
                throw new ProtocolException(1034, ProtocolException.describe(e));
            }
        }
    }

    @Override
    public void setLocalIdString(String version) {
        clientIdString = version;
    }

    @Override
    public void setRemoteBanner(String value) {
        serverIdString = value;
    }

    public String getServerVersion() {
        return serverIdString;
    }

    @Override
    public void setLocalKexInit(byte[] value) {
        clientKexInit = value;
    }

    @Override
    public void setRemoteKexInit(byte[] value) {
        serverKexInit = value;
    }

    @Override
    protected void readAlgorithmList(WireBuffer pkt) {
        super.readAlgorithmList(pkt);

        // Once the base class has picked the algorithms, this sends the first client message for
        // the chosen exchange. The checks run in this order, so a name that matches several
        // families takes the first branch.
        if (KexAlgorithms.isGroupExchange(keyExchangeAlgorithm)) {
            sendDhGroupInit();
        } else if (KexAlgorithms.isEcdh(keyExchangeAlgorithm)) {
            sendEcdhInit();
        } else if (KexAlgorithms.isGssKex(keyExchangeAlgorithm)) {
            // SSH_MSG_KEXGSS_INIT carries a GSSAPI token and the client's public value.
            byte[] clientPub;
            // With Curve25519, sendEcdhInit builds the key pair but sends no packet of its own,
            // because the algorithm is a GSS one.
            if (KexAlgorithms.isCurve25519(keyExchangeAlgorithm)) {
                sendEcdhInit();
                clientPub = ecdhClientPublic;
            } else {
                initDhGroup();
                clientPub = getDhPrime().toByteArray();
            }

            // Start Kerberos context and get initial token
            beginKerberosExchange();

            // Message 30 here carries the Kerberos token followed by the client public value.
            WireBuffer kexInit = newSshPacket((byte) 30);
            kexInit.writeBytes(kerberosToken);
            kexInit.writeBytes(clientPub);
            sendPacketFlag(kexInit, true);
        } else {
            // Plain DH: initDhGroup, then message 30 with the bytes of getDhPrime().
            initDhGroup();
            logInfo("Sending Diffie-Hellman key exchange initialization request.");
            WireBuffer init = newSshPacket((byte) 30);
            init.writeBytes(getDhPrime().toByteArray());
            sendPacketFlag(init, true);
        }
    }

    protected void sendDhGroupInit() {
        // Minimum, preferred and maximum group sizes in bits.
        logInfo("Sending Diffie-Hellman Group key exchange initialization request.");
        // Message 34 carries three sizes. With the default from resetClientSettings it sends 1024,
        // 2048 and dhMaxBits, and handleKexPacket then expects the group reply in kexState 1.
        WireBuffer init = newSshPacket((byte) 34);
        init.writeInt(1024);
        init.writeInt(dhPreferredBits);
        init.writeInt(dhMaxBits);
        sendPacketFlag(init, true);
    }

    protected void sendEcdhInit() {
        logInfo("Sending ECDH key exchange initialization request.");

        try {
            WireBuffer init = newSshPacket((byte) 30);
            // Each curve selects a key pair index and the exchange hash: P-256 with SHA256, P-384
            // with SHA384, P-521 with SHA512 and Curve25519 with SHA256.
            if (keyExchangeAlgorithm.equals("ecdh-sha2-nistp256")
                || keyExchangeAlgorithm.equals(KexAlgorithms.kexNistP256)) {
                ecKeyParams = AeadCipher.createEcKeyPair(0);
                kexHash.setAlgorithm("SHA256");
            } else if (keyExchangeAlgorithm.equals("ecdh-sha2-nistp384")) {
                ecKeyParams = AeadCipher.createEcKeyPair(1);
                kexHash.setAlgorithm("SHA384");
            } else if (keyExchangeAlgorithm.equals("ecdh-sha2-nistp521")) {
                ecKeyParams = AeadCipher.createEcKeyPair(2);
                kexHash.setAlgorithm("SHA512");
            } else if (keyExchangeAlgorithm.equals("curve25519-sha256")
                       || keyExchangeAlgorithm.equals("")
                       || keyExchangeAlgorithm.equals(KexAlgorithms.kexCurve25519)) {
                ecKeyParams = AeadCipher.createEcKeyPair(5);
                kexHash.setAlgorithm("SHA256");
            }

            byte[] clientPublicKey;
            // Curve25519 sends the raw public value; the NIST curves send the point from
            // encodePoint(false).
            if (keyExchangeAlgorithm.equals("curve25519-sha256")
                || keyExchangeAlgorithm.equals("")
                || keyExchangeAlgorithm.equals(KexAlgorithms.kexCurve25519)) {
                clientPublicKey = ecKeyParams.publicValue;
            } else {
                clientPublicKey = ecKeyParams.encodePoint(false);
            }

            // Stored before sending so the exchange hash computation and the GSS init can read it
            // later.
            setLocalPublicValue(clientPublicKey);

            // GSS-API KEX embeds the ECDH public key in SSH_MSG_KEXGSS_INIT,
            // not as a separate SSH_MSG_KEX_ECDH_INIT packet.
            if (!KexAlgorithms.isGssKex(keyExchangeAlgorithm)) {
                init.writeBytes(clientPublicKey);
                sendPacketFlag(init, true);
            }

        } catch (CryptoException e) {
            throw new ProtocolException(1038, ProtocolException.describe(e));
        }
    }

    protected void handleDhGroupReply(WireBuffer pkt) {
        // The prime and generator are read as unsigned magnitudes.
        dhPrime = new BigInteger(1, pkt.readBytes());
        dhGenerator = new BigInteger(1, pkt.readBytes());

        // The prime's bit length goes to deriveGroupParams and to the log; a 2048-bit prime logs
        // 2048.
        int groupBits = dhPrime.bitLength();

        try {
            // Only the SHA-256 group exchange name sets the exchange hash to SHA256; any other
            // group exchange uses SHA1.
            if (keyExchangeAlgorithm.equals(KexAlgorithms.kexGroupExchangeSha256)) {
                kexHash.setAlgorithm("SHA256");
            } else {
                kexHash.setAlgorithm("SHA1");
            }
            // deriveGroupParams returns the private value at index 0 and the public value at index
            // 1.
            BigInteger[] dhParams = AeadCipher.deriveGroupParams(dhGenerator, dhPrime, groupBits);
            dhPrivate = dhParams[0];
            setDhPublicValue(dhParams[1]);
        } catch (CryptoException e) {
            String msg = "Cannot set diffie-hellman group: " + ProtocolException.describe(e);
            throw new ProtocolException(1034, msg);
        }

        logInfo("Sending Diffie-Hellman group exchange init message. Server selected safe prime with order of " + groupBits + " bits.");
        // Message 32 sends e. After this returns, handleKexPacket moves to kexState 2 and waits
        // for message 33.
        WireBuffer gexInit = newSshPacket((byte) 32);
        gexInit.writeBytes(kexE.toByteArray());
        sendPacketFlag(gexInit, true);
    }

    protected void verifyHostKeyAndReply(WireBuffer pkt) {
        logInfo("Verifying server's Diffie-Hellman key exchange response.");

        byte[] hostKeyBlob = pkt.readBytes();
        setHostKeyBlob(hostKeyBlob);

        byte[] signedCaKey = EMPTY_BYTES;
        boolean opensshCert = false;
        String issuer = "";
        String subject = "";
        Certificate hostKey;

        // The certificate branch turns the blob into a plain RSA key, a CA key and a validity
        // result. X.509 algorithms parse a certificate and keep its subject and issuer for the
        // callback. Any other algorithm wraps the blob as a raw key.
        if (super.hostKeyAlgorithm.equalsIgnoreCase("")) {
            // OpenSSH signed host certificate
            Hashtable openSshResult = parseSignedHostKey(hostKeyBlob);
            hostKey = new Certificate(
                10,
                (byte[]) MapSupport.get(openSshResult, "HostKey"),
                "",
                ""
            );
            signedCaKey = (byte[]) MapSupport.get(openSshResult, "CAKey");
            opensshCert = ByteCodec.equalsIgnoreCase("true", (String) MapSupport.get(openSshResult, "Result"));
        } else {
            if (isX509SignAlgorithm(super.hostKeyAlgorithm)) {
                hostKey = new Certificate(hostKeyBlob);
                subject = hostKey.getSubject();
                issuer = hostKey.getIssuer();
            } else {
                hostKey = new Certificate(10, hostKeyBlob, "", "");
            }
        }

        // Only the first key exchange of a connection runs the acceptance checks and the callback.
        // Later re-keys must present the same public key.
        if (serverHostKey == null) {
            serverHostKey = hostKey;

            // Acceptance starts from AcceptAnyServerCert. A configured expected key replaces that
            // value with the result of comparing public keys, provided both keys can be extracted.
            boolean[] acceptKeyFingerPrint = new boolean[]{ acceptAnyServerCert };
            if (expectedHostKey != null) {
                PublicKey storedKey = expectedHostKey.getPublicKey();
                PublicKey receivedKey = serverHostKey.getPublicKey();
                if (storedKey != null && receivedKey != null) {
                    acceptKeyFingerPrint[0] = storedKey.equals(receivedKey);
                }
            }

            // accept server host key based on accepted SSHFingerprint
            String sshFingerprint = (fingerprintEncoding == 0)
                ? serverHostKey.getFingerprint(getFingerprintHashAlgorithm())
                : ByteCodec.bytesToHex(ByteCodec.hexToBytes(
                    serverHostKey.getFingerprint(getFingerprintHashAlgorithm()).replace(":", "")));
            // Fingerprint matches can only add acceptance. With SSHFingerprintHashAlgorithm SHA256
            // and a listed SHA1 fingerprint, the first pass fails; the loop below then skips
            // SHA256 and accepts on the SHA1 pass.
            if ((acceptedFingerprints != null) && (acceptedFingerprints.length() > 0)) {
                String[] acceptFp = ByteCodec.splitList(acceptedFingerprints, ",", true, false);
                if ((acceptFp != null) && (acceptFp.length > 0)) {
                    for (int i = 0; !acceptKeyFingerPrint[0] && (i < acceptFp.length); ++i) {
                        acceptKeyFingerPrint[0] |= sshFingerprint.equalsIgnoreCase(acceptFp[i]);
                    }

                    if (!acceptKeyFingerPrint[0]) {
                        String preferFingerprintsAlig[] = new String[]{ "SHA256", "SHA1", "" };
                        for (int i = 0; i < preferFingerprintsAlig.length; i++) {
                            if (!ByteCodec.equalsIgnoreCase(preferFingerprintsAlig[i], getFingerprintHashAlgorithm())) {
                                String altFingerprint = (fingerprintEncoding == 0)
                                    ? serverHostKey.getFingerprint(preferFingerprintsAlig[i])
                                    : ByteCodec.bytesToHex(ByteCodec.hexToBytes(
                                        serverHostKey.getFingerprint(preferFingerprintsAlig[i]).replace(":", "")));
                                for (int j = 0; !acceptKeyFingerPrint[0] && (j < acceptFp.length); ++j) {
                                    acceptKeyFingerPrint[0] |= altFingerprint.equalsIgnoreCase(acceptFp[j]);
                                }
                                if (acceptKeyFingerPrint[0]) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // Check OpenSSH certificate CA key
            if (!acceptKeyFingerPrint[0]
                && opensshCert
                && (signedCaKey.length > 0)
                && (!ByteCodec.isEmpty(serverCaKey))
                && ByteCodec.bytesEqual(
                    signedCaKey,
                    openChannelWithArgs(serverCaKey, (String[]) null))) {
                // Reached only if the certificate parsed, is inside its validity window, its
                // signature verified, and its CA key equals the decoded SSHAcceptServerCAKey.
                acceptKeyFingerPrint[0] = true;
            }

            String rootSubject = "";
            // For X.509 host keys, the store verification result replaces everything decided
            // above, including an earlier acceptance, and an exception counts as failure. Any
            // warning text is passed to the callback as the root subject.
            if (isX509SignAlgorithm(super.hostKeyAlgorithm)) {
                String[] outTrustedCaSubjects = new String[1];
                String[] outWarnings = new String[1];
                int verificationResult = 0;
                try {
                    verificationResult = CertificateStore.verify(serverHostKey,
                        "",
                        "",
                        "",
                        0,
                        outTrustedCaSubjects,
                        outWarnings);
                } catch (Exception ignored) {
                    verificationResult = -1;
                }
                acceptKeyFingerPrint[0] = verificationResult == 0;
                if (!ByteCodec.isEmpty(outWarnings[0])) {
                    rootSubject = outWarnings[0];
                }
            }

            // During the callback the key is visible through the SSHFingerPrint* properties. The
            // callback can flip the accept flag either way.
            currentHostKey = serverHostKey;
            onHostKeyVerify(hostKeyBlob, sshFingerprint, super.hostKeyAlgorithm, subject, issuer, rootSubject, acceptKeyFingerPrint);
            currentHostKey = null;
            // If the flag is false after the callback, the connection fails with 1030.
            if (!acceptKeyFingerPrint[0]) {
                throw new ProtocolException(1030, "Server's host key has been rejected by user.");
            }
        } else {
            logInfo("Verifying that server's host key matches original.");

            // If either key cannot be extracted, it counts as a mismatch.
            PublicKey someKey = hostKey.getPublicKey();
            PublicKey otherKey = serverHostKey.getPublicKey();

            boolean keysMatch = false;
            if (someKey != null && otherKey != null) {
                keysMatch = someKey.equals(otherKey);
            }

            if (!keysMatch) {
                throw new ProtocolException(1030, "Server's host key was different during key renegotiation.");
            }
            logInfo("Verified server's host key matched original.");
        }

        // The ECDH reply carries the server's raw point; DH carries f.
        if (KexAlgorithms.isEcdh(keyExchangeAlgorithm)) {
            setPeerPublicValue(pkt.readBytes());
        } else {
            setDhPublicKey(new BigInteger(1, pkt.readBytes()));
        }
        byte[] signature = pkt.readBytes();

        computeExchangeHash();

        // When the host key algorithm is the certificate literal, the signature is checked as
        // ssh-rsa, matching the plain RSA key that parseSignedHostKey rebuilt. The key used is the
        // one accepted on the first exchange.
        String effectiveHostKeyAlg = hostKeyAlgorithm.equals("") ? "ssh-rsa" : hostKeyAlgorithm;
        if (!verifySignature(serverHostKey, effectiveHostKeyAlg, signature, getExchangeHash())) {
            throw new ProtocolException(1031, "Cannot verify server host key.");
        }

        logInfo("Diffie-Hellman key exchange complete. Calculating key sets.");
        deriveKeys();

        // Otherwise NEWKEYS is sent right away; when sendLocalKeysAfterRemote is set, this step is
        // skipped here.
        if (!sendLocalKeysAfterRemote) {
            activateOutKeys();
        }
    }

    @Override
    protected void activateOutKeys() {
        logInfo("Sending new key packet to server. Setting client keys.");

        // Message 21 is NEWKEYS. It is sent before the outbound keys switch, because SSH sends it
        // under the old keys.
        WireBuffer packet = newSshPacket((byte) 21);
        sendPacketFlag(packet, true);

        setupOutKeys(
            clientCipher,
            ivClientToServer,
            keyClientToServer,
            clientMacAlg,
            macKeyClientToServer,
            clientCompressionAlg
        );
    }

    @Override
    protected void activateInKeys() throws ProtocolException {
        logInfo("Received new key packet from server. Setting server keys.");

        super.setupInKeys(
            serverCipher,
            ivServerToClient,
            keyServerToClient,
            serverMacAlg,
            macKeyServerToClient,
            serverCompressionAlg
        );
    }

    /**
     * Picks the signature algorithm name for public key authentication from the configured list,
     * the server's server-sig-algs and the client key's type, and returns the first candidate that
     * fits.
     */
    private String chooseSigningAlgorithm() {
        String signAlgorithm = "";
        String pubKeyAlgorithms = ",";

        String configuredAlgorithms = getPublicKeyAlgorithms();
        if (configuredAlgorithms != null) {
            pubKeyAlgorithms = configuredAlgorithms + pubKeyAlgorithms;
        }

        String[] signAlgorithmsList = ByteCodec.splitList(pubKeyAlgorithms, ",", true, true);
        String[] serverSigAlgsList = null;
        // The server's list is used only if the server advertised one.
        if (serverSigAlgs.length() > 0) {
            serverSigAlgsList = ByteCodec.splitList(serverSigAlgs, ",", true, true);
        }

        // try to find a signature algorithm in the shared list of public key algorithms
        for (int i = 0; i < signAlgorithmsList.length; i++) {
            // Each configured entry is tried in order against the key-type checks below.
            signAlgorithm = signAlgorithmsList[i].trim();
            if (getHostKeyType() == 1) {
                // For key type 1 with a server list, rsa-sha2-256 and then rsa-sha2-512 win
                // whenever both sides list them, whatever their place in the configured order. For
                // example, configured rsa-sha2-512,ssh-rsa with server rsa-sha2-256,rsa-sha2-512
                // gives rsa-sha2-512.
                if (serverSigAlgsList != null) {
                    if (ByteCodec.contains(signAlgorithmsList, "rsa-sha2-256")
                        && ByteCodec.contains(serverSigAlgsList, "rsa-sha2-256")) {
                        return "rsa-sha2-256";
                    }
                    if (ByteCodec.contains(signAlgorithmsList, "rsa-sha2-512")
                        && ByteCodec.contains(serverSigAlgsList, "rsa-sha2-512")) {
                        return "rsa-sha2-512";
                    }
                }

                // Without a server-side match, the current entry decides; an empty configuration
                // always gives ssh-rsa for type 1.
                if (ByteCodec.isEmpty(configuredAlgorithms) || (ByteCodec.equalsIgnoreCase(signAlgorithm, "ssh-rsa"))) {
                    signAlgorithm = "ssh-rsa";
                    return signAlgorithm;
                } else if (ByteCodec.equalsIgnoreCase(signAlgorithm, "rsa-sha2-256")) {
                    signAlgorithm = "rsa-sha2-256";
                    return signAlgorithm;
                } else if (ByteCodec.equalsIgnoreCase(signAlgorithm, "rsa-sha2-512")) {
                    signAlgorithm = "rsa-sha2-512";
                    return signAlgorithm;
                } else if (ByteCodec.equalsIgnoreCase(signAlgorithm, "")) {
                    signAlgorithm = "";
                    return signAlgorithm;
                } else if (ByteCodec.equalsIgnoreCase(signAlgorithm, "")) {
                    signAlgorithm = "";
                    return signAlgorithm;
                }
            }
            if (getHostKeyType() == 2) {
                if (ByteCodec.isEmpty(configuredAlgorithms) || (ByteCodec.equalsIgnoreCase(signAlgorithm, ""))) {
                    signAlgorithm = "";
                    return signAlgorithm;
                }
            }
            if (getHostKeyType() == 3) {
                if (ByteCodec.isEmpty(configuredAlgorithms) || (ByteCodec.equalsIgnoreCase(signAlgorithm, "ecdsa-sha2-nistp256"))
                    || (ByteCodec.equalsIgnoreCase(signAlgorithm, "ecdsa-sha2-nistp384"))
                    || (ByteCodec.equalsIgnoreCase(signAlgorithm, "ecdsa-sha2-nistp521"))) {
                    // For key type 3 the name is the first string of the encoded public key, so
                    // the key's own curve decides rather than the configured entry.
                    byte[] fullPub = encodePublicKey(getHostKey());
                    WireBuffer sshReader = new WireBuffer(fullPub);
                    signAlgorithm = sshReader.readString();
                    return signAlgorithm;
                }
            }
            // Type 4 keys choose ssh-ed448 or ssh-ed25519 from the curve id of their parameters.
            if (getHostKeyType() == 4 && ((EcKeyParams) KeyConverter.getEdParams(getHostKey())).curveId == 4) {
                if (ByteCodec.isEmpty(configuredAlgorithms) || (ByteCodec.equalsIgnoreCase(signAlgorithm, "ssh-ed448"))) {
                    signAlgorithm = "ssh-ed448";
                    return signAlgorithm;
                }
            }
            if (getHostKeyType() == 4 && ((EcKeyParams) KeyConverter.getEdParams(getHostKey())).curveId == 3) {
                if (ByteCodec.isEmpty(configuredAlgorithms) || (ByteCodec.equalsIgnoreCase(signAlgorithm, "ssh-ed25519"))) {
                    signAlgorithm = "ssh-ed25519";
                    return signAlgorithm;
                }
            }
            if (getHostKeyType() == 1) {
                if ((!getHostKey().isX509Cert())) {
                    if (ByteCodec.equalsIgnoreCase(signAlgorithm, "x509v3-sign-rsa")) {
                        signAlgorithm = "x509v3-sign-rsa";
                        return signAlgorithm;
                    }
                }
            }
            if (getHostKeyType() == 2) {
                if ((!getHostKey().isX509Cert())) {
                    if (ByteCodec.equalsIgnoreCase(signAlgorithm, "")) {
                        signAlgorithm = "";
                        return signAlgorithm;
                    }
                }
            }
        }

        // No entry fits. An empty configuration gets a generic message; otherwise the message
        // lists the configured algorithms. Both use 1032.
        if (ByteCodec.isEmpty(configuredAlgorithms)) {
            throw new ProtocolException(1032,
                "Cannot find a valid client signing algorithm.");
        }
        String message = "The client signing algorithm is not available: "
                         + configuredAlgorithms;
        throw new ProtocolException(1032, message);
    }

    /**
     * Requests the ssh-userauth service, then sends one authentication request at a time until the
     * server answers 52, success. A 51 reply gives the next method list and whether the last step
     * was a partial success.
     */
    protected void authenticate(String service) {
        requestService("ssh-userauth");

        logInfo("Authenticating user for service \"" + service + "\".");

        WireBuffer authRequest = newSshPacket((byte) 50);
        authRequest.writeStringAs(username, "UTF8");
        authRequest.writeStringAs(service, "US-ASCII");

        // Check if "none" method should be used to get list of
        // available authentication methods.
        if (useNone) {
            // RFC 4252 Section 5.2: probing for available methods uses method-name "none".
            authRequest.writeStringAs("none", "US-ASCII");
        } else {
            // Without the none probe, the request still carries a method field and a false flag.
            authRequest.writeString("");
            authRequest.writeBoolean(false);
        }

        logInfo("Requesting user's authentication mechanism list from SSH host.");

        // The first reply decides whether the loop runs: 52 means no further authentication is
        // needed; any other reply's leading string is taken as the method list.
        WireBuffer authReply = sendAndWait(authRequest, new byte[]{ });
        String authList = "";

        if (getPacketType(authReply) != 52) {
            authList = authReply.readString();
        }

        // Per-method attempt marks, indexed 0 none, 2 password, 3 publickey, 4
        // keyboard-interactive, 5 gssapi-with-mic and 6 gssapi-keyex.
        boolean[] authAttemptedFlags = new boolean[]{ false, false, false, false, false, false, false };
        authAttemptedFlags[0] = true;

        // Set when password is to be retried with a prompted value; it also limits that retry to a
        // single time.
        boolean pageantAttempted = false;

        while (getPacketType(authReply) != 52) {
            String[] authAvailable = ByteCodec.split(authList, ",");

            // Each pass picks the first usable method in this order: custom mode 99, publickey,
            // gssapi-keyex, gssapi-with-mic, password, keyboard-interactive. If none applies, the
            // loop throws 1032.
            String authMethodName = "Anonymous";
            authRequest = newSshPacket((byte) 50);
            authRequest.writeStringAs(username, "UTF8");
            authRequest.writeStringAs(service, "US-ASCII");

            if (getAuthMode() == 99) {
                // Custom authentication mode
                logInfo("Attempting custom authentication.");

                do {
                    // The whole reply goes to onAuthPrompt as base64. The listener puts a base64
                    // response in element 0, which is decoded and sent after an int 0 and a byte
                    // 0, repeating until a failure or a success arrives.
                    String customData = toBase64(authReply.toByteArray());
                    String[] customChallenge = new String[]{ customData };
                    onAuthPrompt(customChallenge);

                    WireBuffer authPacket = new WireBuffer();
                    authPacket.writeInt(0);
                    authPacket.writeByte(0);
                    authPacket.writeString(fromBase64(customChallenge[0]));
                    authReply = sendAndWait(authPacket, EMPTY_BYTES);
                } while (getPacketType(authReply) != 52 && getPacketType(authReply) != 51);
            } else if (ByteCodec.contains(authAvailable, "publickey") && getHostKeyType() != 0 && (authAttemptedFlags[3] == false)) {
                // Chosen only when the client has a key (type not 0) and publickey is not yet
                // marked as tried.
                authMethodName = "Public key";
                logInfo("Attempting public key authentication.");

                String signAlgorithm = "";
                byte[] publicKeyBlob = EMPTY_BYTES;
                // A SignedSSHCert string supplies both the blob and the algorithm name from its
                // first field. If the string cannot be parsed, the request goes out with an empty
                // blob.
                if (!ByteCodec.isEmpty(signedSshCert)) {
                    String[] signAlgOut = new String[1];
                    publicKeyBlob = openChannelWithArgs(signedSshCert, signAlgOut);
                    signAlgorithm = signAlgOut[0];
                    if (publicKeyBlob.length == 0) {
                        logInfo("Failed to parse 'SignedSSHCert': \"" + signedSshCert + "\".");
                    }
                } else {
                    signAlgorithm = chooseSigningAlgorithm();
                    publicKeyBlob = selectHostKeyBlob(signAlgorithm);
                    if (getLogLevel() >= 2) {
                        logMessage(2, "Selected public key signature algorithm: " + signAlgorithm);
                    }
                }

                authRequest.writeStringAs("publickey", "US-ASCII");
                // The first request carries no signature (flag false) and only asks whether the
                // key is acceptable.
                authRequest.writeBoolean(false);
                authRequest.writeString(signAlgorithm);
                authRequest.writeBytes(publicKeyBlob);
                authReply = sendAndWait(authRequest, new byte[]{ });

                // Here 60 is PK_OK, so the same request is rebuilt with the flag set to true and
                // signed.
                if (getPacketType(authReply) == 60) {
                    // The client signs the session ID followed by the userauth request.
                    WireBuffer sigRequest = newSshPacket((byte) 50);
                    sigRequest.writeStringAs(username, "UTF8");
                    sigRequest.writeStringAs(service, "US-ASCII");
                    sigRequest.writeStringAs("publickey", "US-ASCII");
                    sigRequest.writeBoolean(true);
                    sigRequest.writeString(signAlgorithm);
                    sigRequest.writeBytes(publicKeyBlob);

                    WireBuffer sigData = new WireBuffer();
                    // The signed data is the session id followed by the request bytes from offset
                    // 5 onward; writeSignature then appends the signature to the request.
                    sigData.writeBytes(getSessionId());
                    sigData.writeString(sigRequest.getPayloadFrom(5));

                    writeSignature(sigRequest, sigData.toByteArray(), signAlgorithm);
                    authReply = sendAndWait(sigRequest, new byte[]{ });

                    if (getPacketType(authReply) == 51) {
                        // The last byte of a failure reply is the partial-success flag. When
                        // AllowRejectedSignature is on and that byte is 0, a new 52 packet
                        // replaces the reply and the loop ends as a success.
                        if (allowRejectedSignature && (authReply.byteAt(authReply.length() - 1) == 0)) {
                            // AllowRejectedSignature treats a failure without
                            // partial success as success.
                            authReply = newSshPacket((byte) 52);
                        }
                    }
                }

                if (doNotRepeatAuthMethods) {
                    authAttemptedFlags[3] = true;
                }
            } else if ((getAuthMode() == 5) && ByteCodec.contains(authAvailable, "gssapi-keyex")
                       && KexAlgorithms.isGssKex(keyExchangeAlgorithm)
                       && !authAttemptedFlags[6]) {
                // Needs mode 5 and a GSS key exchange, because continueKerberos steps the context
                // created during that exchange.
                authMethodName = "GSS-API KeyExchange";
                logInfo("Attempting GSS-API KeyExchange authentication.");
                authRequest.writeStringAs("gssapi-keyex", "US-ASCII");
                // The MIC input is the session id, message number 50, user, service and method
                // name; continueKerberos returns the token that signs it.
                WireBuffer gssapiData = new WireBuffer();
                gssapiData.writeBytes(getSessionId());
                gssapiData.writeByte((byte) 50);
                gssapiData.writeStringAs(username, "UTF8");
                gssapiData.writeStringAs(service, "US-ASCII");
                gssapiData.writeString("gssapi-keyex");
                authRequest.writeBytes(continueKerberos(gssapiData.toByteArray()));

                authReply = sendAndWait(authRequest, new byte[]{ });

                if (doNotRepeatAuthMethods) {
                    authAttemptedFlags[6] = true;
                }
            } else if ((getAuthMode() == 5) && ByteCodec.contains(authAvailable, "gssapi-with-mic")
                       && getAuthMode() == 5
                       && !authAttemptedFlags[5]) {
                authMethodName = "";
                logInfo("Attempting GSS-API with MIC authentication.");
                authRequest.writeStringAs("gssapi-with-mic", "US-ASCII");

                // After the count, each offered mechanism is written as a DER-encoded string.
                String[] mechs = KexAlgorithms.gssapiMechanisms(1);
                authRequest.writeInt(mechs.length);
                for (int i = 0; i < mechs.length; i++) {

                    DerElementBuilder derEncoder2 = new DerElementBuilder();
                    derEncoder2.writeString(mechs[i]);
                    authRequest.writeBytes(derEncoder2.toBytes());
                }

                authReply = sendAndWait(authRequest, new byte[]{ });

                // A 60 reply means the server accepted a mechanism, so the Kerberos exchange can
                // start.
                if (getPacketType(authReply) == 60) {
                    // Perform GSS-API initialization
                    int module = 1; // use default gssapi krb5 module
                    String krb5Realm = this.kerberosRealm;
                    String target = getKerberosTarget();
                    if (module == 1) {
                        if ((target == null) || (target.length() == 0)) {
                            target = "host/" + getHost();
                        }
                    }

                    if (module == 1) {
                        logInfo("Acquiring client Kerberos credentials with service principal '"
                                + target + "'.");
                    }

                    // MIC input, built once and handed over when the context asks for the data to
                    // sign.
                    final WireBuffer mic = new WireBuffer();
                    mic.writeBytes(getSessionId());
                    mic.writeByte((byte) 50);
                    mic.writeStringAs(username, "UTF8");
                    mic.writeStringAs(service, "US-ASCII");
                    mic.writeString("gssapi-with-mic");

                    final WireBuffer[] reply = new WireBuffer[1];
                    // Starts as a failure packet, so an exchange that ends without any server
                    // answer counts as failed.
                    reply[0] = newSshPacket((byte) 51);

                    KerberosContext.initialize(new KerberosContext() {
                        @Override
                        public void onLog(String msg) {
                            SshClient.this.logToOutput(msg);
                        }

                        @Override
                        public byte[] exchangeToken(byte[] token) {
                            // A null token ends the exchange without sending anything.
                            if (token == null) {
                                return null;
                            }
                            WireBuffer tokenPacket = newSshPacket((byte) 61);
                            tokenPacket.writeBytes(token);
                            reply[0] = SshClient.this.sendAndWait(tokenPacket, new byte[]{ });
                            // Any reply other than token message 61 stops the exchange. reply[0]
                            // keeps that reply for the outer loop.
                            if (getPacketType(reply[0]) != 61) {
                                SshClient.this.logInfo("GSSAPI-WITH-MIC authentication failed - invalid server response");
                                return null;
                            }
                            byte[] resp = reply[0].readBytes();
                            SshClient.this.logInfo("Calling initSecContext."
                                    + ((resp != null) ? (" Server Token has " + resp.length + " bytes.") : ""));
                            return resp;
                        }

                        @Override
                        public void onUsername(String msg) {
                            SshClient.this.logInfo("Authenticating with username '" + msg + "'.");
                        }

                        @Override
                        public byte[] getMicData() {
                            SshClient.this.logInfo("Signing GSSAPI MIC packet.");
                            return mic.toByteArray();
                        }

                        @Override
                        public void sendMic(byte[] value) {
                            // Message 66 carries the MIC, and the server's answer becomes the
                            // authentication reply.
                            WireBuffer packet = newSshPacket((byte) 66);
                            packet.writeBytes(value);
                            reply[0] = SshClient.this.sendAndWait(packet, new byte[]{ });
                        }
                    }, getUsername(), null, getPassword(),
                        target, kerberosModuleOptions,
                        krb5Realm, kerberosKdc, autoSetKerberosProps);

                    authReply = reply[0];
                }

                if (doNotRepeatAuthMethods) {
                    // we already tried this authentication, don't try again
                    authAttemptedFlags[5] = true;
                }
            } else if (ByteCodec.contains(authAvailable, "password")
                       && (fallbackPasswordAuth || password != null && password.length() > 0)
                       && !authAttemptedFlags[2]) {
                // Chosen only when a password is stored or FallbackPasswordAuth is on.
                authMethodName = "Password";
                logInfo("Attempting password authentication.");

                // On the fallback retry, or when FallbackPasswordAuth is set, the password is
                // prompted instead of taken from storage. A null answer becomes empty and replaces
                // the stored password.
                if (pageantAttempted || fallbackPasswordAuth) {
                    String[] pwdPromptOut = new String[] { "" };
                    onKeyboardPrompt("", "Please enter the password.", "Password: ", pwdPromptOut, true);
                    password = pwdPromptOut[0] == null ? "" : pwdPromptOut[0];
                }

                authRequest.writeStringAs("password", "US-ASCII");
                authRequest.writeBoolean(false);
                authRequest.writeStringAs(password, "UTF8");
                authReply = sendAndWait(authRequest, new byte[]{ });

                if (getPacketType(authReply) == 60) {
                    // This case only happens when a password change is requested
                    // by the server.
                    logInfo("SSHHost has requested that the user change their password.");

                    String[] newPassOut = new String[] { "" };
                    onKeyboardPrompt("",
                        "Please enter a new password.",
                        "New password: ",
                        newPassOut,
                        true);

                    if (newPassOut[0] == null) newPassOut[0] = "";

                    logInfo("Requesting new user password.");

                    // The change request sends the flag true, then the old password, then the new
                    // one.
                    authRequest = newSshPacket((byte) 50);
                    authRequest.writeStringAs(username, "UTF8");
                    authRequest.writeStringAs(service, "US-ASCII");
                    authRequest.writeStringAs("password", "US-ASCII");
                    authRequest.writeBoolean(true);
                    authRequest.writeStringAs(password, "UTF8");
                    authRequest.writeStringAs(newPassOut[0], "UTF8");
                    authReply = sendAndWait(authRequest, new byte[]{ });

                    // The stored password becomes the new one unless the server answered with a
                    // failure.
                    if (getPacketType(authReply) != 51) {
                        password = newPassOut[0];
                    }
                }

                if (doNotRepeatAuthMethods) {
                    authAttemptedFlags[2] = true;
                }
            } else if (ByteCodec.contains(authAvailable, "keyboard-interactive") && !authAttemptedFlags[4]) {
                authMethodName = "Keyboard-Interactive";
                logInfo("Attempting keyboard-interactive authentication.");

                // The language and submethods fields follow the method name.
                authRequest.writeStringAs("keyboard-interactive", "US-ASCII");
                authRequest.writeString("");
                authRequest.writeString("");
                authReply = sendAndWait(authRequest, new byte[]{ });

                // Each 60 reply is an info request holding a name, an instruction, a skipped
                // language field and a prompt count. The answers go back in message 61.
                while (getPacketType(authReply) == 60) {
                    String kbName = authReply.readString();
                    String kbInstr = authReply.readString();
                    authReply.readString();
                    int numPrompts = authReply.readInt();

                    String[] kbPasswordOut = new String[] { "" };
                    WireBuffer responsesPacket = newSshPacket((byte) 61);
                    responsesPacket.writeInt(numPrompts);
                    // With zero prompts the callback still runs once with an empty prompt, but its
                    // answer is not sent; only the count 0 is.
                    if (numPrompts == 0) {
                        onKeyboardPrompt(kbName, kbInstr, "", kbPasswordOut, false);
                    } else {
                        for (int i = 0; i < numPrompts; i++) {
                            String kbPrompt = authReply.readString();
                            boolean echo = authReply.readBoolean();
                            // A prompt that matches PasswordPrompt is pre-filled with the stored
                            // password. The callback can still change it, null becomes empty, and
                            // the slot is cleared before the next prompt.
                            if (PatternMatcher.matches(
                                kbPrompt.toLowerCase().trim(), passwordPrompt.toLowerCase())) {
                                kbPasswordOut[0] = password;
                            }
                            onKeyboardPrompt(kbName, kbInstr, kbPrompt, kbPasswordOut, echo);
                            if (kbPasswordOut[0] == null) kbPasswordOut[0] = "";
                            responsesPacket.writeString(kbPasswordOut[0]);
                            kbPasswordOut[0] = "";
                        }
                    }
                    authReply = sendAndWait(responsesPacket, new byte[]{ });
                }

                if (doNotRepeatAuthMethods) {
                    authAttemptedFlags[4] = true;
                }
            } else {
                throw new ProtocolException(1032,
                    "Cannot authenticate with provided credentials. The following authentication methods are available for this user: "
                    + authList + ".");
            }

            // On failure, the server's new method list replaces authList; a partial success simply
            // continues the loop with that list.
            if (getPacketType(authReply) == 51) {
                authList = authReply.readString();
                boolean partialSuccess = authReply.readBoolean();

                if (!partialSuccess) {
                    // Failure without partial success: the fallbacks are checked in order, and the
                    // first one that applies restarts the loop.
                    if (fallbackKeyboardAuth
                        && ByteCodec.contains(authAvailable, "password")
                        && authAttemptedFlags[2]
                        && (pageantAttempted == false)) {
                        // Password auth failed, retry it once with a prompted password
                        authAttemptedFlags[2] = false;
                        // pageantAttempted both forces the password prompt on the next pass and
                        // stops this retry from happening a second time.
                        pageantAttempted = true;
                        continue;
                    } else if (fallbackKeyboardAuth
                               && ByteCodec.contains(authAvailable, "keyboard-interactive")
                               && !authAttemptedFlags[4]) {
                        logInfo(authMethodName + " authentication failed. Attemping keyboard-interactive authentication.");
                        continue;
                    } else if (fallbackPasswordAuth
                               && ByteCodec.contains(authAvailable, "password")
                               && !authAttemptedFlags[2]) {
                        logInfo(authMethodName + " authentication failed. Attemping Password authentication.");
                        continue;
                    } else if (tryAllAvailableAuthMethods
                               && ((ByteCodec.contains(authAvailable, "password")
                                    && !authAttemptedFlags[2]
                                    && password != null
                                    && password.length() > 0)
                               || (ByteCodec.contains(authAvailable, "publickey")
                                    && !authAttemptedFlags[3]
                                    && (getHostKeyType() != 0))
                               || (ByteCodec.contains(authAvailable, "gssapi-with-mic")
                                   && !authAttemptedFlags[5]
                                   && (getAuthMode() == 5)
                                   && getAuthMode() == 5)
                               || (ByteCodec.contains(authAvailable, "keyboard-interactive")
                                   && !authAttemptedFlags[4]))) {
                        // TryAllAvailableAuthMethods continues only while some advertised method
                        // is untried and has what it needs, such as a stored password or a client
                        // key.
                        logInfo(authMethodName + " authentication failed.");
                        continue;
                    } else {
                        String detailMsg = "";
                        // For a public key failure, the detail lists both algorithm lists when
                        // none of the configured entries appears in server-sig-algs.
                        if (authMethodName.equals("Public key") && (serverSigAlgs.length() > 0)) {
                            boolean isCommonExists = false;
                            String[] listAlgo = ByteCodec.splitList(getPublicKeyAlgorithms(), ",", true, true);
                            String[] listAlgoServer = ByteCodec.splitList(serverSigAlgs, ",", true, true);
                            for (int i = 0; i < listAlgo.length; i++) {
                                if (ByteCodec.contains(listAlgoServer, listAlgo[i].trim())) {
                                    isCommonExists = true;
                                    break;
                                }
                            }

                            if (isCommonExists == false) {
                                detailMsg = "no mutually supported public key signature algorithms (client: "
                                                + ByteCodec.join(",", listAlgo)
                                                + " server: "
                                                + serverSigAlgs
                                                + ")";
                            }
                        }
                        String msg = authMethodName + " authentication failed. The following authentication methods are available for this user: "
                                      + authList + ".";
                        if (detailMsg.length() > 0) {
                            msg += " Possible reason: " + detailMsg;
                        }
                        logInfo(msg);
                        throw new ProtocolException(1032, msg);
                    }
                }
            }

            // Also logged after a partial success, because the loop keeps going in that case.
            logInfo(authMethodName + " authentication succeeded.");
        }

        // Compression that is delayed until user authentication starts now.
        if (serverCompressionAlg.equals("")) {
            enableCompression();
        }

        logInfo("Successfully authenticated user for service \"" + service + "\".");

        // Set only after the loop ends with 52; notifyDisconnect clears it again.
        sessionActive = true;
    }

    protected void openTerminalChannel(ChannelBase channel, String termType, int cols, int rows, boolean useCharCols, String terminalModesStr) {
        int channelId = channel.getId();
        logInfo("Attempting to open " + termType + " terminal for channel [" + channelId + "].");

        // Message 98 is a channel request with want-reply true, so the call waits for the answer.
        WireBuffer termRequest = newSshPacket((byte) 98);
        termRequest.writeInt(channel.getRemoteId());
        termRequest.writeString("");
        termRequest.writeBoolean(true);
        termRequest.writeString(termType);
        // The flag moves the size into the second pair of fields. 80 by 24 sends 80, 24, 0, 0 with
        // the flag false and 0, 0, 80, 24 with it true.
        termRequest.writeInt(useCharCols ? 0 : cols);
        termRequest.writeInt(useCharCols ? 0 : rows);
        termRequest.writeInt(useCharCols ? cols : 0);
        termRequest.writeInt(useCharCols ? rows : 0);
        // The terminal modes are sent as the UTF-8 bytes of the given string.
        termRequest.writeBytes(ByteCodec.toUtf8Bytes(terminalModesStr));
        WireBuffer termResponse = sendAndWait(termRequest, new byte[]{ });

        // 100 is channel failure; every other reply counts as success.
        if (getPacketType(termResponse) == 100) {
            String critical = "Could not open " + termType + " terminal for channel [" + channelId + "].";
            throw new ProtocolException(1033, critical);
        }

        logInfo("Successfully opened " + termType + " terminal for channel [" + channelId + "].");
    }

    protected void updateTerminalSize(ChannelBase channel, int cols, int rows, boolean useCharCols) {
        int channelId = channel.getId();
        logInfo("Attempting to update terminal size for channel [" + channelId + "].");

        WireBuffer windowChangeReq = newSshPacket((byte) 98);
        windowChangeReq.writeInt(channel.getRemoteId());
        windowChangeReq.writeString("window-change");
        // want-reply is false, so the request is sent without waiting. The size fields use the
        // same layout as openTerminalChannel.
        windowChangeReq.writeBoolean(false);
        windowChangeReq.writeInt(useCharCols ? 0 : cols);
        windowChangeReq.writeInt(useCharCols ? 0 : rows);
        windowChangeReq.writeInt(useCharCols ? cols : 0);
        windowChangeReq.writeInt(useCharCols ? rows : 0);
        sendPacketSimple(windowChangeReq);
        logInfo("Successfully update terminal size for channel [" + channelId + "].");
    }

    protected void startChannelService(ChannelBase channel, String service, String serviceName) throws ProtocolException {
        String fullName = "";

        // For subsystems, the log name puts the subsystem name before the word, for example "sftp
        // subsystem".
        if (service.equalsIgnoreCase("subsystem")) {
            if ((serviceName != null) && (serviceName.length() > 0)) {
                fullName = fullName + serviceName + " ";
            }
        }
        fullName = fullName + service;

        int channelId = channel.getId();
        logInfo("Attempting to start service \"" + fullName + "\" on channel [" + channelId + "].");

        WireBuffer serviceRequest = newSshPacket((byte) 98);
        serviceRequest.writeInt(channel.getRemoteId());
        serviceRequest.writeString(service);
        serviceRequest.writeBoolean(true);

        // The service name is encoded with getCharset and left out entirely when empty.
        if ((serviceName != null) && (serviceName.length() > 0)) {
            serviceRequest.writeStringAs(serviceName, getCharset());
        }

        WireBuffer serviceResponse = sendAndWait(serviceRequest, new byte[]{ });

        if (getPacketType(serviceResponse) == 100) {
            String critical = "Channel request failed: could not start \"" + fullName + "\".";
            throw new ProtocolException(1033, critical);
        }

        logInfo("Successfully started service \"" + fullName + "\" on channel [" + channelId + "].");
    }

    /**
     * Routes an incoming packet to the appropriate handler.
     * Before key exchange is complete, packets go to the key exchange handler;
     * afterwards userauth banners (53) and message 64 are handled here.
     *
     * @param pkt the incoming packet
     * @return true if the packet was handled
     */
    @Override
    protected boolean handlePacket(WireBuffer pkt) {
        if (kexState != 4) {
            return handleKexPacket(pkt);
        }

        switch (getPacketType(pkt)) {
            case 53:
                logInfo("Userauth banner: " + pkt.readStringAs("UTF8"));
                return true;

            // Message 64 is reported as warning 1032, formatted as two integers in parentheses
            // followed by a UTF-8 text.
            case 64:
                onWarning(1032,
                    "(" + pkt.readInt()
                        + "." + pkt.readInt()
                        + ") " + pkt.readStringAs("UTF8"));
                return true;

            default:
                return super.handlePacket(pkt);
        }
    }

    /**
     * Parses an "algorithm base64 comment" key string; returns the decoded key,
     * or an empty array when it cannot be parsed.
     */
    protected byte[] openChannelWithArgs(String args, String[] algs) {
        try {
            if (ByteCodec.isEmpty(args)) {
                return EMPTY_BYTES;
            }
            // Needs exactly three space-separated fields: algorithm, base64 blob and comment. A
            // key without a comment has only two fields and returns an empty array.
            String[] params = ByteCodec.splitList(args, " ", true, false);
            if (params.length != 3) {
                return EMPTY_BYTES;
            }
            // The first field is passed back through algs when the caller supplies an array.
            if ((algs != null) && (algs.length > 0)) {
                algs[0] = params[0];
            }
            return ByteCodec.decodeBase64(params[1]);
        } catch (Exception e) {
            // Bad base64, or any other error, also returns an empty array.
            return EMPTY_BYTES;
        }
    }

    private void beginKerberosExchange() {
        int module = 1;
        String krb5Realm = this.kerberosRealm;
        String target = getKerberosTarget();
        if (module == 1) {
            if ((target == null) || (target.length() == 0)) {
                target = "host/" + getHost();
            }
        }

        if (module == 1) {
            logInfo("Acquiring client Kerberos credentials with service principal '"
                    + target + "'.");
        }

        // This context's exchangeToken returns an empty array; during the exchange, tokens travel
        // through message 31 in handleKexPacket instead.
        kerberosContext = new KerberosContext() {
            @Override
            public void onLog(String msg) {
                SshClient.this.logToOutput(msg);
            }

            @Override
            public byte[] exchangeToken(byte[] token) {
                return new byte[0];
            }
        };
        kerberosContext.start(getUsername(), null, getPassword(),
            target, kerberosModuleOptions,
            krb5Realm, kerberosKdc, autoSetKerberosProps);

        kerberosToken = kerberosContext.getToken();
    }

    private byte[] continueKerberos(final byte[] mic) {
        byte[] reply = null;

        int module = 1;
        String krb5Realm = this.kerberosRealm;
        String target = getKerberosTarget();
        if (module == 1) {
            if ((target == null) || (target.length() == 0)) {
                target = "host/" + getHost();
            }
        }

        if (module == 1) {
            logInfo("Acquiring client Kerberos credentials with service principal '"
                    + target + "'.");
        }

        // Passes the server's completion token and the MIC input to the context, and returns its
        // response for the gssapi-keyex request.
        kerberosContext.step(serverKerberosToken, mic);
        reply = kerberosContext.getResponse();

        return reply;
    }

    private String formatTimestamp(long epochSecond) {
        TimePoint dt = new TimePoint("");
        // Turns the certificate's validity bounds, given in epoch seconds, into text for the
        // expiry log.
        dt = dt.withOffset((int) epochSecond);
        return dt.format("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Parses an OpenSSH RSA host certificate, checks its validity period and
     * CA signature, and returns the plain host key, the CA key and the result.
     */
    protected Hashtable parseSignedHostKey(byte[] hostKeyBlob) {
        // Defaults are set first, so a parse failure returns the original blob, no CA key and a
        // False result.
        Hashtable cert = new Hashtable<>();
        MapSupport.put(cert, "HostKey", hostKeyBlob);
        MapSupport.put(cert, "CAKey", EMPTY_BYTES);
        MapSupport.put(cert, "Result", "True");
        try {
            WireBuffer pktHostKey = new WireBuffer(hostKeyBlob);
            pktHostKey.readString(); // "ssh-rsa-cert-v01@openssh.com"
            pktHostKey.readBytes(); // nonce
            // The RSA exponent and modulus are kept so a plain ssh-rsa key can be rebuilt at the
            // end.
            byte[] rsaE = pktHostKey.readBytes();
            byte[] rsaN = pktHostKey.readBytes();
            pktHostKey.readBytesN(8); // Serial number
            pktHostKey.readInt(); // cert type
            pktHostKey.readString(); // Key ID
            pktHostKey.readBytes(); // Valid principal

            long validAfter = pktHostKey.readLong();
            long validBefore = pktHostKey.readLong();
            pktHostKey.readBytes(); // CritOpt
            pktHostKey.readBytes(); // Extensions
            pktHostKey.readBytes(); // reserved
            byte[] signedCaKey = pktHostKey.readBytes(); // CA key
            WireBuffer pktSignedCaKey = new WireBuffer(signedCaKey);
            // The CA key is read as an RSA key: name, exponent, then modulus.
            pktSignedCaKey.readString();
            byte[] caRsaE = pktSignedCaKey.readBytes();
            byte[] caRsaN = pktSignedCaKey.readBytes();
            long curtime = ByteCodec.currentTimeSeconds();
            // Outside the validity window the signature is not checked and the result is False,
            // but the plain key and the CA key are still returned.
            if ((curtime < validAfter) || (curtime > validBefore)) {
                logInfo("The server host key is expired.(valid after: "
                            + formatTimestamp(validAfter)
                            + "  valid before: "
                            + formatTimestamp(validBefore)
                            + ").");
                MapSupport.put(cert, "Result", "False");
            } else {
                // The signature covers everything read so far.
                int signedLen = pktHostKey.readSize();
                pktHostKey.skip();
                byte[] signedData = pktHostKey.readBytesN(signedLen);
                byte[] signedHostKey = pktHostKey.readBytes();
                WireBuffer pktSignedHostKey = new WireBuffer(signedHostKey);
                pktSignedHostKey.readString(); // "ssh-rsa"
                byte[] sigHostKey = pktSignedHostKey.readBytes();
                // The CA signature is checked over a SHA1 digest of the signed bytes, using the
                // CA's RSA key.
                byte[] digestHostKey = AeadCipher.digest("SHA1", signedData);

                RsaKeyParams keyParams = new RsaKeyParams();
                keyParams.exponent = caRsaE;
                keyParams.modulus = caRsaN;
                AeadCipher aeadCipher = new AeadCipher();
                aeadCipher.setPublicKey(keyParams);
                if (!aeadCipher.verifySignature(sigHostKey, digestHostKey, "SHA1")) {
                    logInfo("Failed to verify signed host key.");
                    MapSupport.put(cert, "Result", "False");
                }
            }

            // Replaces the certificate blob so the rest of the code sees an ordinary RSA key.
            WireBuffer pktHostKeyPlain = new WireBuffer();
            pktHostKeyPlain.writeString("ssh-rsa");
            pktHostKeyPlain.writeBytes(rsaE);
            pktHostKeyPlain.writeBytes(rsaN);
            MapSupport.put(cert, "HostKey", pktHostKeyPlain.toByteArray());
            MapSupport.put(cert, "CAKey", signedCaKey);
        } catch (Exception e) {
            logInfo("Failed to parse signed host key: " + ProtocolException.describe(e));
            MapSupport.put(cert, "Result", "False");
        }
        return cert;
    }

    /**
     * Handles key exchange messages according to the family of the negotiated algorithm; message
     * types it does not recognise go to the base handler.
     */
    private boolean handleKexPacket(WireBuffer pkt) {
        // Key exchange phase
        if (KexAlgorithms.isGroupExchange(keyExchangeAlgorithm)) {
            // Group exchange expects 31 in kexState 1 and 33 in kexState 2; any message out of
            // that order throws 13003.
            switch (getPacketType(pkt)) {
                case 31: {
                    if (kexState != 1) {
                        throw new ProtocolException(13003,
                            "Received unexpected message SSH_MSG_KEX_DH_GEX_GROUP from server.");
                    }
                    handleDhGroupReply(pkt);
                    kexState = 2;
                    return true;
                }

                case 33: {
                    if (kexState != 2) {
                        throw new ProtocolException(13003,
                            "Received unexpected message SSH_MSG_KEX_DH_GEX_REPLY from server.");
                    }
                    verifyHostKeyAndReply(pkt);
                    kexState = 3;
                    return true;
                }

                default:
                    return super.handlePacket(pkt);
            }
        } else if (KexAlgorithms.isGssKex(keyExchangeAlgorithm)) {
            switch (getPacketType(pkt)) {
                case 31: {
                    // Server sends another GSSAPI token during context establishment; the context takes it and gives the next token
                    kerberosContext.step(pkt.readBytes(), null);
                    WireBuffer kexInit = newSshPacket((byte) 31);
                    kexInit.writeBytes(kerberosContext.getToken());
                    sendPacketFlag(kexInit, true);
                    return true;
                }

                case 32: {
                    // Completion carries the server's public value, a string that is read and
                    // discarded, and an optional token; keys are then derived directly.
                    if (KexAlgorithms.isCurve25519(keyExchangeAlgorithm)) {
                        setPeerPublicValue(pkt.readBytes());
                    } else {
                        setDhPublicKey(new BigInteger(1, pkt.readBytes()));
                    }
                    pkt.readString();

                    if (pkt.readBoolean()) {
                        serverKerberosToken = pkt.readBytes();
                    }
                    kexState = 3;
                    deriveKeys();
                    if (!sendLocalKeysAfterRemote) {
                        activateOutKeys();
                    }
                    return true;
                }

                case 33: {
                    // The host key blob is only stored here.
                    hostKeyBlob = pkt.readBytes();
                    return true;
                }

                case 34: {
                    // An error message holds two status integers, the message text and a language
                    // tag; only the text is kept.
                    pkt.readInt();
                    pkt.readInt();
                    String errorMsg = pkt.readString();
                    pkt.readString();

                    throw new ProtocolException(
                        13003,
                        "GSS Key exchange error: " + errorMsg);
                }

                default:
                    return super.handlePacket(pkt);
            }
        } else {
            switch (getPacketType(pkt)) {
                // Plain DH and ECDH replies arrive as 31 and are accepted only in kexState 1.
                case 31: {
                    if (kexState != 1) {
                        throw new ProtocolException(13003,
                            "Received unexpected message SSH_MSG_KEXDH_REPLY from server.");
                    }
                    verifyHostKeyAndReply(pkt);
                    kexState = 3;
                    return true;
                }

                default:
                    return super.handlePacket(pkt);
            }
        }
    }

    // -- Authentication events --

    /** Called before each reconnection attempt; setting abortOut[0] cancels it. */
    protected void onKexProgress(String serverAddr, int port, int attemptNo, int maxAttempts,
                                  int minDhBits, int actualDhBits, int changedServerVersionBytes, int dhBitsChangeThreshold,
                                  boolean[] abortOut) {
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        super.onError(errorCode, errorMessage);

        if (sshEventListener != null) {
            sshEventListener.onError(errorCode, errorMessage);
        }
    }

    @Override
    public void onServerMessage(String message, int errorCode, String language, String description) {
        // The description argument is not forwarded to the listener.
        if (sshEventListener != null) {
            sshEventListener.onServerMessage(message, errorCode, language);
        }
    }

    /**
     * Triggers this event anytime the client is disconnected from the SSHHost.
     */
    @Override
    public void notifyDisconnect(int errorCode, String description) {
        super.notifyDisconnect(errorCode, description);
        if (sshEventListener != null) {
            sshEventListener.onDisconnect(errorCode, description);
        }

        // After the listeners hear of the disconnect, the session is marked unauthenticated and
        // every channel entry is removed.
        sessionActive = false;
        Hashtable tbl = getChannels();
        ValueSource keys = MapSupport.keys(tbl);
        while (keys.isReady()) {
            tbl.remove(((String) keys.getValue()));
        }
    }

    /**
     * Fired whenever a warning is encountered.
     *
     * <i>errorCode</i>: The error code.
     * <i>description</i>: The description of the warning.
     */
    @Override
    public void onWarning(int errorCode, String description) {
        if (sshEventListener != null) {
            sshEventListener.onWarning(errorCode, description);
        }
    }

    @Override
    protected void onChannelEof(ChannelBase channel) {
        if (sshEventListener != null) {
            // End of file reaches the listener as onChannelClose; the later full close arrives as
            // onChannelClosed.
            sshEventListener.onChannelClose("" + channel.getId());
        }
    }

    @Override
    protected void onChannelOpened(ChannelBase channel) {
        if (sshEventListener != null) {
            sshEventListener.onChannelOpen("" + channel.getId());
        }
    }

    @Override
    protected void onChannelClosed(ChannelBase channel) {
        if (sshEventListener != null) {
            sshEventListener.onChannelClosed("" + channel.getId());
        }
    }

    /**
     * Fires whenever there is incoming data for the specified channel.
     */
    @Override
    protected void onChannelData(ChannelBase channel, WireBuffer pkt) {
        if (sshEventListener != null) {
            // Reads the next byte string from the packet as the data and passes the channel's
            // remote window along with it.
            sshEventListener.onChannelData(channel.getChannelKey(), pkt.readBytes(), channel.getRemoteWindow());
        }
    }

    /**
     * Fires on any SSH Command event.
     */
    @Override
    protected void onChannelRequestCheck(ChannelBase channel, String cmdType, WireBuffer data, boolean[] wantReply) {
        if (sshEventListener != null) {
            sshEventListener.onChannelCommand(channel.getChannelKey(), cmdType, data.toByteArray(), wantReply);
        }
    }

    @Override
    protected void onChannelRequestNoReply(final ChannelBase channel, final String requestType, final WireBuffer data) {
        if (sshEventListener != null) {
            sshEventListener.onChannelRequest(channel.getChannelKey(), requestType, data.toByteArray());
        }
    }

    /**
     * Fires when an SSH channel is ready.
     */
    @Override
    protected void onChannelReady(ChannelBase channel) {
        if (sshEventListener != null) {
            sshEventListener.onChannelReady(channel.getChannelKey());
        }
    }

    /**
     * Fired during authentication to allow custom authentication schemes.
     */
    protected void onAuthPrompt(String[] challenge) {
        if (authEventListener != null) {
            authEventListener.onAuthPrompt(challenge);
        }
    }

    /**
     * Fired in response to the server's host key.
     */
    protected void onHostKeyVerify(byte[] hostKey, String fingerprint, String hostKeyAlgorithm, String subject, String issuer,
                                         String rootSubject, boolean[] accept) {
        if (authEventListener != null) {
            authEventListener.onHostKeyVerify(hostKey, fingerprint, hostKeyAlgorithm, subject, issuer, rootSubject, accept);
        }
    }

    /**
     * Fired every time a log event occurs.
     */
    @Override
    protected void logToOutput(String message) {
        if (authEventListener != null) {
            authEventListener.onLogDebug(message);
        }
    }

    @Override
    public void writeLog(int errorCode, String description, String level) {
        // Log calls go to the auth listener's onAuthResult with the code, text and level.
        if (authEventListener != null) {
            authEventListener.onAuthResult(errorCode, description, level);
        }
    }

    /**
     * Prompts the user for a response during authentication.
     */
    protected void onKeyboardPrompt(String name, String instruction, String prompt, String[] response, boolean echo) {
        if (authEventListener != null) {
            authEventListener.onKeyboardPrompt(name, instruction, prompt, response, echo);
        }
    }

    /**
     * Data is requested for the specified channel.
     */
    @Override
    protected void authorizeChannel(String channelId, String localId, byte[] dataToSend, boolean[] doSend) {
        if (sshEventListener != null) {
            sshEventListener.onDataRequest(channelId, localId, dataToSend, doSend);
        }
    }

    /**
     * Field initializers run after the superclass constructor returns, so both fields start as
     * null before the constructor body assigns them.
     */
    private SshEventListener sshEventListener = null;
    private AuthEventListener authEventListener = null;

    /**
     * authTarget wins over sshTarget for the auth listener when both implement AuthEventListener.
     */
    public SshClient(Object sshTarget, Object authTarget) {
        super(sshTarget, null, authTarget);
        if (sshTarget instanceof SshEventListener) {
            sshEventListener = (SshEventListener) sshTarget;
        }
        if (sshTarget instanceof AuthEventListener) {
            authEventListener = (AuthEventListener) sshTarget;
        }
        if (authTarget instanceof AuthEventListener) {
            authEventListener = (AuthEventListener) authTarget;
        }
        // Defaults are applied only after the listeners are set.
        resetClientSettings();
    }

    @Override
    public void setEventTarget(Object sshTarget) {
        // A target that implements neither interface leaves the current listeners in place.
        if (sshTarget instanceof SshEventListener) {
            sshEventListener = (SshEventListener) sshTarget;
        }
        if (sshTarget instanceof AuthEventListener) {
            authEventListener = (AuthEventListener) sshTarget;
        }
        super.setEventTarget(sshTarget);
    }

}
