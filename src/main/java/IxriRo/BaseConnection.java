package IxriRo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * A TCP connection that the calling thread drives: {@link #waitForEvents()} reads what has arrived
 * and hands it to {@link #onDataReceived(byte[], boolean)}; while in single-line mode the bytes are
 * read a line at a time through {@link #readLine(int)}. Sends block until written. Subclasses speak
 * the protocol (SSH transport, MQTT). Timeouts are in seconds.
 */
public class BaseConnection {

    static final byte[] EMPTY_BYTES = Constants.EMPTY_BYTES;

    /** Lock for the connection state; the same object under each name the subclasses use. */
    protected final Object lock = new Object();
    protected final Object connectionLock = lock;
    protected final Object sendLock = lock;
    protected final Object syncLock = lock;
    protected final Object syncRoot = lock;

    /** Milliseconds in one unit of the idle timeouts. */
    protected int timeUnitMillis = 1000;
    protected int defaultPort = 0;
    protected Thread ownerThread = null;
    protected ProtocolException lastError = null;
    /** Whether logging off may wait for the server to close channels or the connection. */
    protected boolean logoffWait = true;
    /** A second data path beside the socket, where one is set up. */
    protected DataStream dataStream = null;
    /** Set while the connection's reading is on hold. */
    protected boolean suspended = false;

    protected Object eventTarget;
    protected Object cookie;
    private Socket socket;
    private final boolean acceptedSocket;
    private InputStream in;
    private OutputStream out;
    private String host = "";
    private int port = 0;
    private String localHost = "";
    private int timeout = 60;
    private int inactivityTimeout = 0;
    private int bufferSize = 65536;
    private int receiveBufferSize = 0;
    private boolean tcpNoDelay = false;
    private boolean keepAlive = false;
    private boolean readEnabled = true;
    private boolean singleLineMode = true;
    private boolean clientMode = true;
    private boolean connected = false;
    private byte[] eolBytes = { 13, 10 };
    private String charset = "UTF-8";
    private int logLevel = 1;
    private int bytesWritten = 0;
    private long lastActivity = 0L;
    private int activityDepth = 0;

    public BaseConnection() {
        this(null, null, null);
    }

    public BaseConnection(Object eventTarget, Object cookie) {
        this(eventTarget, null, cookie);
    }

    public BaseConnection(Object eventTarget, Socket socket, Object cookie) {
        this.eventTarget = eventTarget;
        this.cookie = cookie;
        this.socket = socket;
        this.acceptedSocket = socket != null;
    }

    // ----- settings

    public String getHost() { return host; }
    public void setHost(String host) { this.host = host == null ? "" : host; }
    public String getHostValue() { return getHost(); }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public int getPortValue() { return getPort(); }
    public void setDefaultPort(int port) { this.defaultPort = port; if (this.port == 0) this.port = port; }
    public String getLocalHost() { return localHost; }
    public void setLocalHost(String localHost) { this.localHost = localHost == null ? "" : localHost; }
    public int getTimeout() { return timeout; }
    public void setTimeout(int timeout) { this.timeout = timeout; }
    /** The socket timeout itself (subclasses may keep their own setTimeout value). */
    public void setTransportTimeout(int timeout) { this.timeout = timeout; }
    public void setInactivityTimeout(int seconds) { this.inactivityTimeout = seconds; }
    public void setBufferSize(int size) { this.bufferSize = size; }
    public void setReceiveBufferSize(int size) { this.receiveBufferSize = size; }
    public void setTcpNoDelay(boolean b) { this.tcpNoDelay = b; }
    public void setKeepAlive(boolean b) { this.keepAlive = b; }
    public void setTextMode(boolean b) { }
    public void setAutoFlush(boolean b) { }
    public void setReadEnabled(boolean b) { this.readEnabled = b; }
    public boolean isSingleLineMode() { return singleLineMode; }
    public void setSingleLineMode(boolean b) { this.singleLineMode = b; }
    public void setEolBytes(byte[] eol) { this.eolBytes = eol == null ? EMPTY_BYTES : eol; }
    public String getCharset() { return charset; }
    public void setCharset(String charset) { this.charset = charset; }
    public String getEncoding() { return getCharset(); }
    public void setEncoding(String charset) { setCharset(charset); }
    public int getLogLevel() { return logLevel; }
    public void setLogLevel(int level) { this.logLevel = level; }
    public boolean isClient() { return clientMode; }
    public void setClientMode(boolean client) { this.clientMode = client; }
    public boolean isMaskSensitiveData() { return true; }
    public void setEventTarget(Object target) { this.eventTarget = target; }
    public void setInitialized(boolean b) { }
    public void setHandshaking(boolean b) { }
    public Thread getWorkerThread() { return ownerThread; }
    public boolean isConnected() { return connected; }
    /** Whether data may flow: connected and not suspended. */
    protected boolean isReady() { return connected && !suspended; }
    public int getBytesWritten() { return bytesWritten; }

    public String getRemoteAddress() {
        Socket s = socket;
        return s == null || s.getInetAddress() == null ? "" : s.getInetAddress().getHostAddress();
    }

    /** Returns the value of a configuration setting, or sets it; the base knows none. */
    protected String configure(PropertyRequest request) throws ProtocolException {
        return "";
    }

    public void reset() {
        closeConnection(false, false);
        resetConnection();
    }

    public void resetConnection() {
        timeout = 60;
        singleLineMode = true;
        readEnabled = true;
        lastError = null;
    }

    // ----- connecting

    /** Connects (or, for an accepted socket, takes it over) and starts line mode. */
    public void setConnected(boolean value) {
        if (value) {
            startSession(true, singleLineMode);
        } else {
            closeConnection(false, false);
        }
    }

    protected void startSession() {
        startSession(true, true);
    }

    protected void startSession(boolean blocking, boolean lineMode) {
        if (connected) {
            return;
        }
        try {
            if (socket == null || socket.isClosed()) {
                if (acceptedSocket) {
                    throw new ProtocolException(1001, "The accepted socket is closed.");
                }
                Socket s = new Socket();
                try {
                    if (localHost.length() > 0) {
                        s.bind(new InetSocketAddress(localHost, 0));
                    }
                    if (receiveBufferSize > 0) {
                        s.setReceiveBufferSize(receiveBufferSize);
                    }
                    s.connect(new InetSocketAddress(host, port), timeout > 0 ? timeout * 1000 : 0);
                } catch (IOException e) {
                    try {
                        s.close();
                    } catch (IOException ignored) {
                    }
                    throw e;
                }
                socket = s;
            }
            if (secure && !(socket instanceof javax.net.ssl.SSLSocket)) {
                socket = startTls(socket);
            }
            socket.setTcpNoDelay(tcpNoDelay);
            socket.setKeepAlive(keepAlive);
            in = socket.getInputStream();
            out = socket.getOutputStream();
        } catch (IOException e) {
            throw new ProtocolException(e, 1001, "Cannot connect to " + host + ":" + port + ": " + e.getMessage());
        }
        connected = true;
        singleLineMode = lineMode;
        ownerThread = Thread.currentThread();
        lastActivity = System.currentTimeMillis();
        beginActivity();
        notifyConnected(0, "OK");
    }

    /** Starts reading; an accepted socket is taken over here. */
    public void startReading() {
        if (!connected) {
            startSession(true, true);
        }
        readEnabled = true;
    }

    /** Closes the socket; the flags are kept for the callers' signatures. */
    public void closeConnection(boolean linger, boolean force) {
        Socket s = socket;
        boolean was = connected;
        connected = false;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        if (!acceptedSocket) {
            socket = null;
        }
        synchronized (lock) {
            lock.notifyAll();
        }
        if (was) {
            notifyDisconnect(0, "");
        }
    }

    public void disconnect(boolean linger, boolean force) {
        closeConnection(linger, force);
    }

    void interrupt() {
        closeConnection(false, true);
    }

    // ----- events

    /**
     * Waits a short while for data and hands what arrived to onDataReceived. Throws when the
     * timeout passes without any traffic.
     */
    public void waitForEvents() {
        if (!connected) {
            return;
        }
        onTick(0);
        if (!readEnabled || singleLineMode) {
            sleepBriefly();
            checkTimeout();
            return;
        }
        byte[] buf = new byte[Math.max(bufferSize, 1024)];
        int n;
        try {
            socket.setSoTimeout(50);
            n = in.read(buf);
        } catch (SocketTimeoutException e) {
            checkTimeout();
            return;
        } catch (IOException e) {
            closeConnection(false, false);
            handleReceiveError(1001);
            return;
        }
        if (n < 0) {
            closeConnection(false, false);
            return;
        }
        lastActivity = System.currentTimeMillis();
        byte[] data = new byte[n];
        System.arraycopy(buf, 0, data, 0, n);
        ProtocolException before = lastError;
        onDataReceived(data, false);
        // An error while handling the data leaves the stream unusable: close, and report it here.
        if (lastError != null && lastError != before) {
            closeConnection(false, false);
            throw lastError;
        }
    }

    /** One turn of the event loop; a loop that waits on a closed connection ends with its error. */
    public void processEvents() {
        if (!connected) {
            throw lastError != null ? lastError : new ProtocolException(1001, "Not connected.");
        }
        waitForEvents();
    }
    public void waitForData() { waitForEvents(); }
    /** Waits for data; timeout in seconds (the event wait itself is short). */
    void waitForData(int timeout) throws ProtocolException { waitForEvents(); }
    /** Whether data may be sent now. */
    protected boolean canSend() { return isReady(); }
    public void log(String message) { writeLog(1, message, "Info"); }
    public void pollConnection() { waitForEvents(); }
    public void waitForSignal() { waitForEvents(); }
    public void doEvents() { doEvents(0); }
    /** One turn of the event loop; subclasses add their timers. */
    void doEvents(int timeoutMillis) throws ProtocolException { waitForEvents(); }

    private void sleepBriefly() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void checkTimeout() {
        long limit = activityDepth > 0 || inactivityTimeout <= 0 ? timeout : inactivityTimeout;
        if (limit > 0 && System.currentTimeMillis() - lastActivity > limit * 1000L) {
            lastActivity = System.currentTimeMillis();
            throw new ProtocolException(301, "Timeout: the remote end did not answer in " + limit + " seconds.");
        }
    }

    /** Begins a blocking operation (logging off); cleanupSession ends it. */
    public void prepareLogoff() { beginActivity(); }
    public void cleanupSession() { endActivity(); }
    public void resetPendingState() { lastError = null; }

    /** A receive failed: the base reports it; subclasses may reconnect instead. */
    void handleReceiveError(int code) throws ProtocolException {
        throw new ProtocolException(code, "Receive failed: the connection was lost.");
    }

    public void beginActivity() { activityDepth++; lastActivity = System.currentTimeMillis(); }
    public void endActivity() { if (activityDepth > 0) activityDepth--; }

    /** Called on each turn of the event loop. */
    void onTick(int n) throws ProtocolException {
    }

    public void onDataReceived(byte[] data, boolean all) {
    }

    public void onWritable() {
    }

    public void notifyConnected(int code, String description) {
        onConnected(code, description);
    }

    public void notifyDisconnect(int code, String description) {
        onDisconnected(code, description);
    }

    public void fireError(int code, String description) {
        fireError(new ProtocolException(code, description));
    }

    /** Event hooks: an error, a warning, a message or status from the server. */
    public void onError(int code, String description) {
    }

    public void onWarning(int code, String description) {
    }

    public void onServerMessage(String name, int code, String message, String language) {
    }

    public void onStatus(int code, String message) {
    }

    public void fireError(ProtocolException e) {
        lastError = e;
        writeLog(1, "Error " + e.getCode() + ": " + e.getMessage(), "Error");
        onError(e.getCode(), e.getMessage());
    }

    public void writeLog(int level, String message, String type) {
    }

    // ----- reading and writing

    /** Reads one line (without its end) straight from the socket, at most max bytes. */
    public String readLine(int max) {
        if (!connected) {
            throw new ProtocolException(1001, "Not connected.");
        }
        java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
        try {
            socket.setSoTimeout(timeout > 0 ? timeout * 1000 : 0);
            while (line.size() < max) {
                int b = in.read();
                if (b < 0) {
                    closeConnection(false, false);
                    throw new ProtocolException(1001, "Remote end disconnected.");
                }
                if (b == '\n') {
                    break;
                }
                line.write(b);
            }
        } catch (SocketTimeoutException e) {
            throw new ProtocolException(301, "Timeout while reading a line.");
        } catch (IOException e) {
            closeConnection(false, false);
            throw new ProtocolException(e, 1001, "Read failed: " + e.getMessage());
        }
        lastActivity = System.currentTimeMillis();
        byte[] b = line.toByteArray();
        int len = b.length > 0 && b[b.length - 1] == '\r' ? b.length - 1 : b.length;
        return new String(b, 0, len, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    public void writeLine(String s) {
        byte[] text = s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        byte[] eol = eolBytes.length == 0 ? new byte[] { 13, 10 } : eolBytes;
        byte[] all = ByteCodec.concat(text, eol);
        sendBytes(all, 0, all.length, 0);
    }

    public void sendBytes(byte[] data, int mode) {
        sendBytes(data, 0, data.length, mode);
    }

    /** Writes the bytes and flushes; the mode is kept for the callers' signatures. */
    public void sendBytes(byte[] data, int offset, int length, int mode) {
        writeNonBlocking(data, offset, length);
    }

    public void send(byte[] data) {
        sendBytes(data, 0, data.length, 0);
    }

    public void writeNonBlocking(byte[] data, int offset, int length) {
        bytesWritten = 0;
        if (!connected || out == null) {
            throw new ProtocolException(1001, "Not connected.");
        }
        try {
            out.write(data, offset, length);
            out.flush();
        } catch (IOException e) {
            closeConnection(false, false);
            throw new ProtocolException(e, 1001, "Write failed: " + e.getMessage());
        }
        bytesWritten = length;
        lastActivity = System.currentTimeMillis();
    }

    // ----- members of the MQTT client (net): server URI, TLS, connect/disconnect, event hooks

    private String serverUri = "";
    private int keepAliveInterval = 0;
    private int connectTimeout = 0;
    private boolean secure = false;
    private String sslAcceptServerCert = "";
    private String firewall = "";
    private String proxy = "";
    private String sslCert = "";
    private String sslSettings = "";

    public String getServerUri() { return serverUri; }

    /** Takes the host from a URI such as "mqtt://host:1883/path" or a plain host name. */
    public void setServerUri(String uri) {
        serverUri = uri == null ? "" : uri;
        String h = serverUri;
        if (h.indexOf("://") >= 0) h = h.substring(h.indexOf("://") + 3);
        if (h.indexOf('/') >= 0) h = h.substring(0, h.indexOf('/'));
        if (h.startsWith("[") && h.indexOf(']') > 0) h = h.substring(1, h.indexOf(']'));
        else if (h.indexOf(':') >= 0 && h.indexOf(':') == h.lastIndexOf(':')) h = h.substring(0, h.indexOf(':'));
        setHost(h);
    }

    public int getKeepAliveInterval() { return keepAliveInterval; }
    public void setKeepAliveInterval(int seconds) { keepAliveInterval = seconds; }
    public int getConnectTimeout() { return connectTimeout; }
    public void setConnectTimeout(int seconds) { connectTimeout = seconds; }
    public boolean isReadyToSend() { return isConnected(); }
    public int getBytesSent() { return getBytesWritten(); }
    public String getFirewall() { return firewall; }
    public void setFirewall(String firewall) { this.firewall = firewall; }
    public String getProxy() { return proxy; }
    public void setProxy(String proxy) { this.proxy = proxy; }
    public String getSslCert() { return sslCert; }
    public void setSslCert(String cert) { this.sslCert = cert; }
    public String getSslSettings() { return sslSettings; }
    public void setSslSettings(String settings) { this.sslSettings = settings; }

    /** Reads ("Name") or sets ("Name=Value") one configuration setting. */
    public String config(String setting) {
        return handleProperty(new PropertyRequest(setting));
    }

    protected String handleProperty(PropertyRequest request) {
        return configure(request);
    }

    protected void connect() { setConnected(true); }

    public void connectTo(String host, int port) {
        setHost(host);
        setPort(port);
        setConnected(true);
    }

    public void disconnect() throws ProtocolException { setConnected(false); }
    public void abort() throws ProtocolException { closeConnection(false, true); }
    public void closeConnection() { closeConnection(false, false); }
    public void shutdown(boolean linger, boolean force) { closeConnection(linger, force); }

    /** Called before each action of a subclass: a new action starts without an old error. */
    protected void beforeAction() { lastError = null; }

    /** Reports an error found while handling received data; waitForEvents then closes and throws it. */
    protected void handleError(Exception e) {
        fireError(e instanceof ProtocolException ? (ProtocolException) e : new ProtocolException(e));
    }

    /** Waits until a callback queued for the owner thread has run; the base queues none. */
    protected void waitForCallback() { }

    // ----- TLS

    public boolean isSecure() { return secure; }

    /** Turns TLS on or off for the next connection. */
    public void setSecure(boolean secure) {
        this.secure = secure;
        onSecurityChanged();
    }

    /** The server certificate to trust (PEM text or the path of a PEM/DER file); empty: the JDK's trust store. */
    public void setSslAcceptServerCert(String cert) { sslAcceptServerCert = cert == null ? "" : cert; }

    public void onSecurityChanged() { }

    private Socket startTls(Socket plain) throws IOException {
        try {
            javax.net.ssl.SSLContext ctx = javax.net.ssl.SSLContext.getInstance("TLS");
            javax.net.ssl.TrustManager[] trust = null;
            if (sslAcceptServerCert.length() > 0) {
                byte[] der = sslAcceptServerCert.contains("-----BEGIN")
                    ? sslAcceptServerCert.getBytes(java.nio.charset.StandardCharsets.US_ASCII)
                    : java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(sslAcceptServerCert));
                java.security.cert.Certificate cert = java.security.cert.CertificateFactory.getInstance("X.509")
                    .generateCertificate(new java.io.ByteArrayInputStream(der));
                java.security.KeyStore ks = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
                ks.load(null, null);
                ks.setCertificateEntry("server", cert);
                javax.net.ssl.TrustManagerFactory tmf =
                    javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ks);
                trust = tmf.getTrustManagers();
            }
            ctx.init(null, trust, null);
            javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket) ctx.getSocketFactory().createSocket(plain, host, port, true);
            s.setUseClientMode(true);
            if (trust == null) {
                javax.net.ssl.SSLParameters params = s.getSSLParameters();
                params.setEndpointIdentificationAlgorithm("HTTPS");
                s.setSSLParameters(params);
            }
            s.startHandshake();
            return s;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException("TLS setup failed: " + e.getMessage(), e);
        }
    }

    /** Event hooks of the connection's users. */
    public void onConnected(int code, String description) { }
    public void onDisconnected(int code, String description) { }
    public void onConnectionStatus(String status, int code, String description, String extra) { }
    public void onReadyToSend() { }
    public void onLog(int level, String message, String type) { }
}
