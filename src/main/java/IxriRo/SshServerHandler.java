package IxriRo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The SSH server: listens on a local address, runs one SshServerConnection per accepted socket on
 * its own thread (key exchange, user authentication, then its channels), and turns what the
 * connections report into events. Each fire method calls the matching on-method, which a
 * subclass overrides; by default user authentication, channel opens and channel requests are
 * refused and the "ssh-userauth" service is allowed.
 */
public class SshServerHandler {
    private final Hashtable<String, SshServerConnection> connections = new Hashtable<>();
    private ServerSocket listener;
    private Thread acceptThread;
    private String localHost = "127.0.0.1";
    private int localPort = 0;
    private Certificate hostKey;
    private String authMethods = "password,publickey,keyboard-interactive";
    private String serverVersion = "SSH-2.0-SshServer";
    private String keyboardInteractiveName = "";
    private final Vector<Prompt> keyboardInteractivePrompts = new Vector<>();
    private boolean sigStatusEnabled = false;
    private boolean utf8 = true;
    private int nextConnectionId = 0;

    public void setLocalHost(String host) { this.localHost = host; }
    public void setLocalPort(int port) { this.localPort = port; }
    /** The port listened on (the one chosen when 0 was asked for). */
    public int getLocalPort() { return listener != null ? listener.getLocalPort() : localPort; }
    /** The host key, with its private key. */
    public void setHostKey(Certificate key) { this.hostKey = key; }
    /** The authentication methods offered, comma-separated. */
    public void setAuthMethods(String methods) { this.authMethods = methods; }
    public void setServerVersion(String version) { this.serverVersion = version; }
    public boolean isEnabled() { return listener != null && !listener.isClosed(); }
    public boolean isAlive() { return isEnabled(); }
    public boolean isSigStatusEnabled() { return sigStatusEnabled; }
    public void setSigStatusEnabled(boolean b) { this.sigStatusEnabled = b; }
    public boolean useUtf8() { return utf8; }
    public String getKeyboardInteractiveName() { return keyboardInteractiveName; }
    public Vector getKeyboardInteractivePrompts() { return keyboardInteractivePrompts; }

    public void addKeyboardInteractivePrompt(String text, boolean echo) {
        keyboardInteractivePrompts.add(new Prompt(text, echo));
    }

    /** Starts listening and accepting connections. */
    public synchronized void start() throws IOException {
        if (isEnabled()) {
            return;
        }
        if (hostKey == null || !hostKey.hasPrivateKey()) {
            throw new ProtocolException(1040, "The SSH server needs a host key with its private key.");
        }
        listener = new ServerSocket(localPort, 50, InetAddress.getByName(localHost));
        acceptThread = new Thread(this::acceptLoop, "ssh-server-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /** Stops listening and closes every connection. */
    public synchronized void stop() {
        try {
            if (listener != null) {
                listener.close();
            }
        } catch (IOException ignored) {
        }
        for (SshServerConnection c : new Vector<>(connections.values())) {
            c.closeConnection(false, true);
        }
        connections.clear();
    }

    private void acceptLoop() {
        while (isEnabled()) {
            Socket socket;
            try {
                socket = listener.accept();
            } catch (IOException e) {
                return;
            }
            String key;
            synchronized (this) {
                key = "" + (++nextConnectionId);
            }
            SshServerConnection connection = createConnection(socket, key);
            connections.put(key, connection);
            Thread t = new Thread(() -> serve(connection), "ssh-server-" + key);
            t.setDaemon(true);
            t.start();
        }
    }

    /** The connection object of an accepted socket. */
    protected SshServerConnection createConnection(Socket socket, String connectionKey) {
        return new SshServerConnection(this, socket, connectionKey);
    }

    /** Runs one connection: handshake, authentication, then its events until it closes. */
    protected void serve(SshServerConnection connection) {
        try {
            connection.setHostKey(hostKey);
            connection.setLocalVersion(serverVersion);
            connection.setAuthMethods(authMethods);
            onConnected(connection.getConnectionKey(), connection.getPeerAddress());
            connection.resetConnectionState();
            // After the handshake a connection may stay idle as long as the client likes.
            connection.setTransportTimeout(0);
            while (connection.isConnected()) {
                connection.waitForEvents();
            }
        } catch (Exception e) {
            fireError(connection.getConnectionKey(), ProtocolException.codeOf(e), ProtocolException.messageOf(e));
            connection.closeConnection(false, true);
        } finally {
            connections.remove(connection.getConnectionKey());
        }
    }

    public SshServerConnection getConnection(String connectionKey) {
        return connections.get(connectionKey);
    }

    /** A channel by its key, "connection.channel". */
    public ChannelBase getChannel(String channelKey) {
        int dot = channelKey.lastIndexOf('.');
        SshServerConnection c = dot < 0 ? null : connections.get(channelKey.substring(0, dot));
        return c == null ? null : (ChannelBase) c.getChannels().get(channelKey.substring(dot + 1));
    }

    // ----- events: fire methods called by the connections, on-methods for subclasses

    void fireServiceRequest(String connectionKey, String service, boolean[] accept) {
        accept[0] = service.equals("ssh-userauth");
        onServiceRequest(connectionKey, service, accept);
    }

    void fireAuthRequest(String connectionKey, String user, String service, String method, String data,
            boolean[] accept, boolean[] partialSuccess, String[] availableMethods, String keyAlgorithm) {
        onAuthRequest(connectionKey, user, service, method, data, accept, partialSuccess, availableMethods, keyAlgorithm);
    }

    void fireChannelOpenRequest(String connectionKey, String channelId, String channelType, byte[] data, boolean[] accept) {
        onChannelOpenRequest(connectionKey, channelId, channelType, data, accept);
    }

    void fireChannelOpened(String connectionKey, ChannelBase channel) { onChannelOpened(connectionKey, channel); }
    void fireChannelClosed(String connectionKey, ChannelBase channel) { onChannelClosed(connectionKey, channel); }
    void fireChannelReleased(String connectionKey, String channelKey) { }
    void fireChannelData(String connectionKey, String channelKey, byte[] data) { onChannelData(connectionKey, channelKey, data); }
    void fireChannelEof(String connectionKey, String channelKey) { onChannelEof(connectionKey, channelKey); }

    void fireChannelRequest(String connectionKey, String channelKey, String requestType, byte[] data, boolean[] accept) {
        onChannelRequest(connectionKey, channelKey, requestType, data, accept);
    }

    void fireChannelRequested(String connectionKey, String channelKey, String requestType, byte[] data) {
        onChannelRequested(connectionKey, channelKey, requestType, data);
    }

    void fireForwardRequest(String connectionKey, int port, String address, int[] boundPort, boolean[] accept) { }
    void fireForwardCancel(String connectionKey, String address, int port) { }
    void fireConnectionError(String connectionKey, int code, String message) { onError(connectionKey, code, message); }
    void fireError(String connectionKey, int code, String message) { onError(connectionKey, code, message); }
    void fireDisconnected(String connectionKey, int code, String message) { onDisconnected(connectionKey, code, message); }
    void fireDebug(String connectionKey, String message) { onLog(connectionKey, 3, message, "Debug"); }
    void fireLog(String connectionKey, int level, String message, String type) { onLog(connectionKey, level, message, type); }

    protected void onConnected(String connectionKey, String remoteAddress) { }
    protected void onServiceRequest(String connectionKey, String service, boolean[] accept) { }
    /** method is "none", "password" (data: the password), "publickey" (data: the key), ...; set accept[0]. */
    protected void onAuthRequest(String connectionKey, String user, String service, String method, String data,
            boolean[] accept, boolean[] partialSuccess, String[] availableMethods, String keyAlgorithm) { }
    protected void onChannelOpenRequest(String connectionKey, String channelId, String channelType, byte[] data, boolean[] accept) { }
    protected void onChannelOpened(String connectionKey, ChannelBase channel) { }
    protected void onChannelClosed(String connectionKey, ChannelBase channel) { }
    protected void onChannelData(String connectionKey, String channelKey, byte[] data) { }
    protected void onChannelEof(String connectionKey, String channelKey) { }
    protected void onChannelRequest(String connectionKey, String channelKey, String requestType, byte[] data, boolean[] accept) { }
    protected void onChannelRequested(String connectionKey, String channelKey, String requestType, byte[] data) { }
    protected void onError(String connectionKey, int code, String message) { }
    protected void onDisconnected(String connectionKey, int code, String message) { }
    protected void onLog(String connectionKey, int level, String message, String type) { }
}
