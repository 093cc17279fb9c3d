/*
 * Threaded socket server whose workers are SocketWorker objects. connect first drains and resets
 * any earlier session, binds to the host if one is given, then starts listening and accepting.
 * Incoming data goes to the named worker only while enabled is set, and drainAndReset clears that
 * flag before closing connections.
 */
package IxriRo;

import java.net.Socket;

class SocketConnectionHandler extends SocketServerBase {

    private ConnectionManager owner = null;
    private boolean enabled = false;

    public SocketConnectionHandler(ConnectionManager owner, Object context) {
        super(owner, context);
        this.owner = owner;
        setThreaded(true);
        setBufferSize(65536);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void connect(String host, int port) throws ProtocolException {
        drainAndReset();
        resetConnections();
        if (!ByteCodec.isNullOrEmpty(host)) {
            setBindAddress(host);
        }
        setListening(true);
        setRunning(true);
        setAccepting(true);
    }

    public void drainAndReset() throws ProtocolException {
        this.enabled = false;
        setAccepting(false);
        closeAll(false, false);
        // Lets the owner process events, pausing 20 between checks, until the server reports it is
        // stopped; running is cleared only after that.
        while (!isStopped()) {
            this.owner.pollEvents();
            pause(20);
        }
        setRunning(false);
    }

    public void forwardLog(String first, String second, String third) {
        this.owner.log(first, second, third);
    }

    @Override
    protected SocketWorkerBase createWorker(Socket s, String name) {
        return new SocketWorker(this, s, settings, name);
    }

    @Override
    protected void closeWorker(Object worker) {
        SocketWorker socketWorker = (SocketWorker) worker;
        // The close runs under the worker's lock, so it cannot interleave with other code
        // synchronized on that lock.
        synchronized (socketWorker.getLock()) {
            socketWorker.close(true, false);
        }
    }

    @Override
    protected void onData(String name, byte[] data, boolean eof) {
        // Data that arrives while disabled is dropped, not queued.
        if (this.enabled) {
            SocketWorker conn = getWorker(name);
            conn.send(data, eof);
        }
    }

    @Override
    protected boolean supportsFraming() {
        return true;
    }

    @Override
    protected void markHandled(String endpoint, int bytesConsumed, boolean[] endpointHandled) {
        // Marks the endpoint as handled, whatever the number of bytes consumed.
        endpointHandled[0] = true;
    }

    private SocketWorker getWorker(Object name) {
        return (SocketWorker) lookupWorker(name);
    }

}
