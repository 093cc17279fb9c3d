package IxriRo;

/** A session channel that runs a subsystem (such as sftp) and carries its byte stream. */
public class SubsystemChannel extends ChannelBase {
    /** Whether the channel runs a subsystem (else a command). */
    protected boolean subsystem = false;
    /** Set once the subsystem's own handshake is done. */
    protected boolean initialized = false;
    /** The prefix of absolute remote paths. */
    protected String remoteRoot = "/";
    /** An error to report when the running request ends. */
    protected ProtocolException pendingError = null;

    /** A channel not yet attached to a connection. */
    SubsystemChannel(String channelKey) {
        super(null, "session", channelKey);
        selfHandlesData = true;
    }

    SubsystemChannel(SshTransport host, String type, String channelKey) {
        super(host, type, channelKey);
        selfHandlesData = true;
    }

    /** Processes what has arrived for the subsystem; the base has nothing to do. */
    public void poll() {
    }

    /** Attaches the channel to the connection that carries it. */
    public void attach(SftpClient connection) {
        this.transport = connection;
    }

    /** Sends bytes of the subsystem stream, waiting for window as needed. */
    protected void writeRaw(byte[] data, int offset, int length) {
        transport.writeChannelBlockingRange(this, data, offset, length);
    }

    /** The charset of remote names. */
    protected String charset() {
        return transport.getCharset();
    }

    protected long remoteWindow() {
        return getRemoteWindow();
    }
}
