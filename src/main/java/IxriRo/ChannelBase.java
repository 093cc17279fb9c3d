package IxriRo;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * One SSH channel of a transport: ids, flow-control windows, data queued for a closed window,
 * and the data framing a caller asked for (ChannelDataEOL, MaxChannelDataLength).
 * Flags: 1 remote window empty, 2 key re-exchange running, 4 socket blocked.
 */
public class ChannelBase {
    protected SshTransport transport;
    private final String type;
    private final String channelKey;
    private int localId;
    private int remoteId;
    private int localWindow;
    private int localMaxPacket;
    private long remoteWindow;
    private int remoteMaxPacket = 32768;
    private int flags;
    private int bytesSent;
    private int idleTimeout;
    private long idleDeadline;
    private boolean closed;
    private boolean eofSent;
    private boolean acceptData = true;
    private boolean authenticated;
    private int maxDataLength;
    private String dataEol = "";
    private boolean dataEolFound;
    private int intValue;
    private int pendingReads;
    /** When true the transport hands data packets to handleData instead of its own callback. */
    public boolean selfHandlesData = false;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final ByteArrayOutputStream framed = new ByteArrayOutputStream();
    private final Vector<byte[]> readQueue = new Vector<>();

    public ChannelBase(SshTransport transport, String type, String channelKey) {
        this.transport = transport;
        this.type = type;
        this.channelKey = channelKey;
    }

    public void initLocal(int id, int window, int maxPacket) {
        this.localId = id;
        this.localWindow = window;
        this.localMaxPacket = maxPacket;
    }

    public void setRemoteParams(int remoteId, long window, int maxPacket) {
        this.remoteId = remoteId;
        this.remoteWindow = window;
        this.remoteMaxPacket = maxPacket;
    }

    public void initRemote(int remoteId, long window, int maxPacket) {
        setRemoteParams(remoteId, window, maxPacket);
    }

    /** The connection that carries the channel. */
    protected SshTransport transport() { return transport; }

    public int getId() { return localId; }
    public int getLocalId() { return localId; }
    public int getRemoteId() { return remoteId; }
    public String getChannelKey() { return channelKey; }
    public String getType() { return type; }
    public String getName() { return channelKey; }
    public int getLocalWindow() { return localWindow; }
    public int getWindowSize() { return localWindow; }
    public int getLocalMaxPacket() { return localMaxPacket; }
    public int getPacketSize() { return localMaxPacket; }
    public long getRemoteWindow() { return remoteWindow; }
    public int getFlags() { return flags; }
    public void setFlags(int flags) { this.flags = flags; }
    public int getBytesSent() { return bytesSent; }
    public void setBytesSent(int bytesSent) { this.bytesSent = bytesSent; }
    public int getIdleTimeout() { return idleTimeout; }
    public void setIdleTimeout(int seconds) { this.idleTimeout = seconds; }
    public void setChannelTimeout(int seconds) { setIdleTimeout(seconds); }
    public long getIdleDeadline() { return idleDeadline; }
    public void setIdleDeadline(long millis) { this.idleDeadline = millis; }
    public boolean isClosed() { return closed; }
    public boolean isAcceptData() { return acceptData; }
    public void setAcceptData(boolean acceptData) { this.acceptData = acceptData; }
    public boolean isAuthenticated() { return authenticated; }
    public void setAuthenticated(boolean authenticated) { this.authenticated = authenticated; }
    public int getMaxDataLength() { return maxDataLength; }
    public void setMaxDataLength(int maxDataLength) { this.maxDataLength = maxDataLength; }
    public String getDataEol() { return dataEol; }
    public void setDataEol(String eol) { this.dataEol = eol == null ? "" : eol; }
    public boolean isDataEolFound() { return dataEolFound; }
    public int getIntValue() { return intValue; }
    public void setIntValue(int intValue) { this.intValue = intValue; }

    /** Writable when neither the window, a key exchange nor the socket holds it back. */
    public boolean isWritable() {
        return !closed && flags == 0;
    }

    /** The size of the next data packet: bounded by what is left, the remote window and packet sizes. */
    public int nextChunkSize(int remaining, int maxPacket) {
        long size = Math.min(remaining, remoteWindow);
        size = Math.min(size, maxPacket);
        if (remoteMaxPacket > 0) {
            size = Math.min(size, remoteMaxPacket);
        }
        return (int) Math.max(size, 0);
    }

    /** Same as nextChunkSize; sendDataPacket then takes the size from the remote window. */
    public int consumeWindow(int remaining, int maxPacket) {
        return nextChunkSize(remaining, maxPacket);
    }

    public void consumeRemoteWindow(long bytes) { remoteWindow -= bytes; }
    public void addRemoteWindow(long bytes) { remoteWindow += bytes; }
    public void consumeLocalWindow(int bytes) { localWindow -= bytes; }
    public void addLocalWindow(int bytes) { localWindow += bytes; }

    // ----- outgoing data held back while the remote window is closed

    public synchronized void bufferData(byte[] data, int offset, int length) { pending.write(data, offset, length); }
    public synchronized boolean hasPendingData() { return pending.size() > 0; }
    public synchronized int getPendingDataSize() { return pending.size(); }
    public synchronized int getPendingLength() { return pending.size(); }
    public synchronized byte[] getPendingData() { return pending.toByteArray(); }

    public synchronized void removePending(int count) {
        byte[] rest = pending.toByteArray();
        pending.reset();
        if (count < rest.length) {
            pending.write(rest, count, rest.length - count);
        }
    }

    /** Sends data on this channel, waiting for window as needed. */
    public void writeData(byte[] data, int offset, int length) {
        transport.writeChannelBlockingRange(this, data, offset, length);
    }

    public void setData(byte[] data) {
        writeData(data, 0, data.length);
    }

    // ----- incoming data

    public int getPendingReads() { return pendingReads; }
    public void setPendingReads(int pendingReads) { this.pendingReads = pendingReads; }

    public void queueData(byte[] data) { readQueue.add(data); }

    /** The oldest queued block, or null. */
    public byte[] readData() {
        return readQueue.isEmpty() ? null : readQueue.remove(0);
    }

    /**
     * Collects data until the EOL string or the maximum length is reached, then hands each piece
     * to the transport as a data packet.
     */
    public void appendData(byte[] data) {
        framed.write(data, 0, data.length);
        byte[] eol = dataEol.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        while (framed.size() > 0) {
            byte[] all = framed.toByteArray();
            int cut = -1;
            dataEolFound = false;
            if (eol.length > 0) {
                int at = indexOf(all, eol);
                if (at >= 0) {
                    cut = at + eol.length;
                    dataEolFound = true;
                }
            }
            if (maxDataLength > 0 && (cut < 0 ? all.length : cut) >= maxDataLength) {
                cut = maxDataLength;
                dataEolFound = false;
            }
            if (cut < 0) {
                return;
            }
            framed.reset();
            framed.write(all, cut, all.length - cut);
            WireBuffer packet = new WireBuffer();
            packet.writeByte((byte) 94);
            packet.writeInt(remoteId);
            packet.writeBlob(all, 0, cut);
            packet.setPosition(5);
            transport.onChannelData(this, packet);
        }
    }

    private static int indexOf(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Takes a data packet when selfHandlesData is set; the base hands it to the transport. */
    public void handleData(WireBuffer packet) {
        transport.onChannelData(this, packet);
    }

    // ----- closing

    public void sendReply(WireBuffer packet) {
        transport.sendPacketSimple(packet);
    }

    public void sendEof() {
        if (eofSent || closed || !transport.isConnected()) {
            return;
        }
        eofSent = true;
        WireBuffer packet = SshTransport.newSshPacket((byte) 96);
        packet.writeInt(remoteId);
        transport.sendPacketSimple(packet);
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (transport.isConnected()) {
            WireBuffer packet = SshTransport.newSshPacket((byte) 97);
            packet.writeInt(remoteId);
            transport.sendPacketSimple(packet);
        }
    }

    /**
     * Called when the client logs off while the channel is open, just before it sends DISCONNECT:
     * the channel counts as closed, so a CHANNEL_CLOSE that still arrives is not answered after it.
     */
    public void onLogoff() {
        closed = true;
    }
}
