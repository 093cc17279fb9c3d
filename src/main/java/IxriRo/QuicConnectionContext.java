package IxriRo;

import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * The state of one QUIC connection that its send streams and its SendManager work against: the
 * endpoint's role, local and peer transport parameters, connection-level send credit, handshake
 * progress and keys, RTT estimate, and the streams, whose frames are queued again when the packets
 * carrying them are lost. The connection is its own handshake and key manager.
 */
class QuicConnectionContext {
  private static final Logger LOG = Logger.getLogger("IxriRo.Quic");

  private final boolean client;
  private final TransportParameters localParameters;
  private final TransportParameters peerParameters;
  private final RttEstimator rttEstimator = new RttEstimator();
  private final Hashtable streams = new Hashtable();
  private long connectionCreditUsed = 0;
  private boolean established = false;
  private boolean handshakeConfirmed = false;
  private byte[] handshakeReadKey = null;
  private byte[] handshakeWriteKey = null;
  private final long[] largestSent = {-1, -1, -1};
  /** Lost packets, and the spaces in which probes were asked for, in order. */
  public final Vector lostPackets = new Vector();
  public final Vector probes = new Vector();
  public final Vector unblockedStreams = new Vector();

  public QuicConnectionContext(boolean client, TransportParameters localParameters, TransportParameters peerParameters) {
    this.client = client;
    this.localParameters = localParameters;
    this.peerParameters = peerParameters;
  }

  public boolean isClient() {
    return client;
  }

  public QuicConnectionContext getHandshake() {
    return this;
  }

  public QuicConnectionContext getKeyManager() {
    return this;
  }

  public TransportParameters getTransportParameters() {
    return localParameters;
  }

  public TransportParameters getPeerParameters() {
    return peerParameters;
  }

  public RttEstimator getRttEstimator() {
    return rttEstimator;
  }

  public long getInitialStreamWindow() {
    return localParameters.maxStreamDataLocalBidi;
  }

  public long getMaxStreamWindow() {
    return 16 * localParameters.maxStreamDataLocalBidi;
  }

  // ---- streams and connection flow control

  /** Opens the send stream with this id. */
  public QuicSendStream openStream(long id) {
    QuicSendStream stream = new QuicSendStream(this, id);
    streams.put(Long.valueOf(id), stream);
    return stream;
  }

  public long getAvailableConnectionCredit() {
    return Math.max(0, peerParameters.maxData - connectionCreditUsed);
  }

  void consumeConnectionCredit(long count) {
    connectionCreditUsed += count;
  }

  /** The number of streams that hold data to send. */
  public int getPendingSendCount() {
    int n = 0;
    for (Object s : streams.values()) if (((QuicSendStream) s).hasDataToSend()) n++;
    return n;
  }

  public void onStreamUnblocked(long streamId) {
    unblockedStreams.add(Long.valueOf(streamId));
  }

  // ---- handshake and keys

  public boolean isEstablished() {
    return established;
  }

  public void setEstablished(boolean b) {
    established = b;
  }

  public boolean isHandshakeConfirmed() {
    return handshakeConfirmed;
  }

  /** Confirming the handshake discards the handshake keys. */
  public void setHandshakeConfirmed(boolean b) {
    handshakeConfirmed = b;
    if (b) {
      handshakeReadKey = null;
      handshakeWriteKey = null;
    }
  }

  public void setHandshakeKeys(byte[] readKey, byte[] writeKey) {
    handshakeReadKey = readKey;
    handshakeWriteKey = writeKey;
  }

  public byte[] getHandshakeReadKey() {
    return handshakeReadKey;
  }

  public byte[] getHandshakeWriteKey() {
    return handshakeWriteKey;
  }

  /** A server has validated the client's address by construction; a client once confirmed. */
  public boolean peerCompletedAddressValidation() {
    return !client || handshakeConfirmed;
  }

  public void onPacketSent(int space, boolean ackEliciting, long largest) {
    largestSent[space] = largest;
  }

  // ---- loss recovery

  /** Frames of lost packets go back to their streams to be sent again. */
  public void onPacketsLost(Vector packets) {
    for (int i = 0; i < packets.size(); i++) {
      SentPacket packet = (SentPacket) packets.get(i);
      lostPackets.add(packet);
      for (int j = 0; j < packet.frames.size(); j++) {
        Object frame = packet.frames.get(j);
        if (frame instanceof StreamPacket) {
          QuicSendStream stream = (QuicSendStream) streams.get(Long.valueOf(((StreamPacket) frame).streamId));
          if (stream != null) stream.requeueFrame((StreamPacket) frame);
        }
      }
    }
  }

  public void sendProbePackets(int space, boolean ackEliciting) {
    probes.add(Integer.valueOf(space));
  }

  // ---- logging

  public boolean isLogEnabled() {
    return LOG.isLoggable(java.util.logging.Level.FINE);
  }

  public void log(String message) {
    LOG.fine(message);
  }

  public void writeLog(String message) {
    LOG.fine(message);
  }
}
