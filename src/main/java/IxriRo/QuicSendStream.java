/*
 * Tracks the send side of one QUIC stream, plus a receive buffer for incoming stream frames. write
 * copies application data into sendBuffer up to the limit from getSendableBytes. createFrame later
 * slices that buffer, or a requeued frame, into StreamPacket frames within stream flow control,
 * and onFrameAcked or requeueFrame settle each sent frame. The two low bits of the stream id set
 * the type, which decides flow-control limits, who may write and which control frames
 * getControlFrames emits.
 */
package IxriRo;

import java.util.Hashtable;
import java.util.Vector;

public class QuicSendStream extends AbstractSpec {

  private long streamId = 0;
  /**
   * 0 and 1 are bidirectional, 2 is client-initiated unidirectional and 3 is server-initiated
   * unidirectional, as the checks in checkWritable show.
   */
  private int streamType = 0x00;
  private boolean closed = false;

  /**
   * Count accepted by the most recent write, not a running total.
   */
  private int bytesWritten = 0;

  /**
   * Set by both write and receiveFrame.
   */
  private boolean dataReceived = false;

  /**
   * Set when a write was cut short while the connection had no pending sends; the next ack clears
   * it and notifies the connection.
   */
  private boolean blocked = false;

  private SendBuffer sendBuffer = new SendBuffer();

  // Pending Frames
  private Vector pendingFrames = new Vector();
  /**
   * Frames sent but not yet acknowledged, keyed by stream offset; acks and requeues remove
   * entries.
   */
  private Hashtable framesByOffset = new Hashtable();

  // Flow Control
  private int queuedBytes = 0;

  /**
   * Stream offset for the next newly built frame; requeued frames keep their original offset.
   */
  private long nextOffset = 0;
  private boolean stopSending = false;

  /**
   * fin flag of the latest complete write; it causes the frame that drains the buffer to be marked
   * finished.
   */
  private boolean lastFrame = false;

  private OffsetBuffer receiveBuffer = new OffsetBuffer();
  private boolean controlPending = false;

  private boolean finReceived = false;
  /**
   * resetStream stores its code here. getControlFrames sends a FIN-only frame when it is zero and
   * RESET_STREAM otherwise.
   */
  private long finalOffset = 0;

  // Flow Control
  private FlowControlWindow flowController = null;

  // Other
  private QuicConnectionContext connection = null;

  public QuicSendStream(QuicConnectionContext connection, long id) {
    // Keeps the low two bits, so id 6 gives type 2.
    this.streamType = (int)(id & 0x03);
    this.streamId = id;

    this.connection = connection;

    TransportParameters tp = connection.getHandshake().getTransportParameters();

    // Unidirectional streams keep the uni limit; for bidirectional ones the local or remote bidi
    // limit replaces it.
    long max_data = tp.maxStreamDataUni;
    if (streamType == 0 || streamType == 1) {
      // Bidirectional stream: the limit depends on which side opened it
      if (streamType == 0 && connection.isClient() || streamType == 1 && !connection.isClient())
        max_data = tp.maxStreamDataLocalBidi;
      else
        max_data = tp.maxStreamDataRemoteBidi;
    }

    flowController = new FlowControlWindow(connection, this.streamId, connection.getInitialStreamWindow(), connection.getMaxStreamWindow(), max_data);
  }

  // --------------------------------------------------------------------------------
  // Methods

  public int write(byte[] arr, int off, int len, boolean fin) {
    // Closed, stop-sending and wrong-direction streams throw before anything is buffered.
    checkWritable();

    // Buffer
    bytesWritten = (int)Math.min(len, getSendableBytes());
    // Only what getSendableBytes allows is buffered: with 300 sendable and len 500, 300 bytes are
    // stored and queued before the exception below.
    if (bytesWritten > 0)
      sendBuffer.write(arr, off, bytesWritten);

    queuedBytes += bytesWritten;

    // A partial write keeps the accepted bytes but throws instead of returning, so the accepted
    // count is only visible through getBytesWritten, and fin is not recorded.
    if (bytesWritten < len) {
      blocked = connection.getPendingSendCount() == 0;
      throw new ProtocolException(135, "Operation would block."); //$NON-NLS-1$
    }

    dataReceived = true;
    lastFrame = fin;

    return bytesWritten;
  }

  /**
   *
   * @param packet is the new stream frame.
   * @return the data that is available in order.
   */
  public byte[] receiveFrame(StreamPacket packet) {
    dataReceived = true;
    finReceived = finReceived || packet.isFinished();

    // Frames without an offset are placed at offset 0.
    long offset = packet.hasOffset() ? packet.offset : 0;

    // The buffer's result only drives logging: -1 is logged as a duplicate and 1 as out of order,
    // and in every case whatever the buffer returns as in-order data is handed back.
    int receiveResult = receiveBuffer.write(offset, packet.data);
    switch (receiveResult) {
      case -1:
        connection.log("Duplicated Stream Frame received: stream id: " + packet.streamId + ", offset: " + offset + ", expected offset: " + receiveBuffer.getOffset());
        break;
      case 1:
        connection.log("Out of order Stream Frame received: stream id: " + packet.streamId + ", offset: " + offset + ", expected offset: " + receiveBuffer.getOffset());
        break;
    }

    // Return data
    return receiveBuffer.getData();
  }

  /**
   * Discards all unsent and requeued data, forgets unacknowledged frames and zeroes queuedBytes;
   * stopSending then makes later writes throw.
   */
  public void handleStopSending(StopSendingFrame frame) {
    // Reset all buffers
    this.sendBuffer = new SendBuffer();

    this.pendingFrames.clear();
    this.framesByOffset.clear();

    queuedBytes = 0;

    stopSending = true;
  }

  /**
   * Drops received data and flags control frames for getControlFrames.
   */
  public void handleResetStream(ResetStreamFrame frame) {
    // Reset all buffers
    this.receiveBuffer.reset();
    controlPending = true;
  }

  /**
   * Blocks further writes and flags control frames; the code becomes finalOffset, which picks FIN
   * or RESET_STREAM in getControlFrames.
   */
  public void resetStream(long code) {
    controlPending = true;

    stopSending = true;
    closed = true;
    finalOffset = code;
  }

  /**
   * Returns null when the stream is closed or has nothing to send; size is first capped by the
   * stream's flow-control credit.
   */
  public StreamPacket createFrame(int size) {
    if (isClosed() || !hasDataToSend())
      return null;

    // Max size is whatever the user wanted and whatever flow control limits it to
    if (size > flowController.getAvailable())
      size = (int)flowController.getAvailable();

    // Pending Frames
    StreamPacket frame = null;
    // Requeued frames go first, but only the first one whose whole payload fits within size, since
    // pending frames are never split.
    if (pendingFrames.size() > 0) {
      for (int i = 0; i < pendingFrames.size(); i++) {
        StreamPacket f = (StreamPacket)pendingFrames.get(i);
        if (size >= f.data.length) {
          pendingFrames.removeElementAt(i);
          frame = f;
          break;
        }
      }
    }

    // Create new Frame
    if (frame == null && sendBuffer.length() > 0) {
      // New data takes at most size bytes at nextOffset; with nextOffset 1000 and 400 bytes read,
      // the frame starts at 1000 and nextOffset becomes 1400.
      byte[] data = sendBuffer.read(size);

      frame = new StreamPacket(streamId, nextOffset, data.length, data, false);
      nextOffset += data.length;
    }

    // Both reused and new frames consume credit and are recorded as unacknowledged by offset.
    // Then, if the last write had fin set, the frame that empties the buffer and ends at
    // nextOffset is marked finished.
    if (frame != null) {
      // Consume flow control credit
      flowController.consume(frame.data.length);

      // Set Frame as sent
      MapSupport.put(this.framesByOffset, Long.valueOf(frame.offset), frame);
    }

    // Set last bit for last frame
    if (lastFrame && frame != null && sendBuffer.length() == 0 && frame.offset + frame.data.length == nextOffset)
      frame.setFinished(true);

    return frame;
  }

  public boolean hasDataToSend() {
    return (sendBuffer.length() > 0 || pendingFrames.size() > 0);
  }

  /**
   * Sums unsent buffer bytes and requeued payloads; getSendableBytes subtracts this total from the
   * available credit.
   */
  public int getBufferedLength() {
    int buffered = sendBuffer.length();

    if (pendingFrames.size() > 0) {
      for (int i = 0; i < pendingFrames.size(); i++)
        buffered += ((StreamPacket)pendingFrames.get(i)).data.length;
    }

    return buffered;
  }

  /**
   * A new vector is built on each call, and controlPending is not cleared here.
   */
  public Vector getControlFrames() {
    Vector frames = new Vector();

    // FIN or RESET_STREAM
    if (controlPending && shouldSendMaxStreamData()) {
      // A zero finalOffset yields an empty FIN frame at nextOffset; any other value yields
      // RESET_STREAM carrying it.
      if (finalOffset == 0)
        // Empty stream frame with FIN
        frames.add(new StreamPacket(streamId, nextOffset, 0, Constants.EMPTY_BYTE_ARRAY, true));
      else
        // RESET_STREAM
        frames.add(new ResetStreamFrame(streamId, finalOffset, nextOffset));
    }

    // STOP_SENDING is added only on streams this endpoint receives on, as decided by
    // shouldSendStopSending.
    if (controlPending && shouldSendStopSending())
      frames.add(new StopSendingFrame(streamId, finalOffset));

    return frames;
  }

  /**
   * Acknowledged bytes leave queuedBytes, which frees room in getSendableBytes; a write blocked
   * earlier is reported unblocked once.
   */
  public void onFrameAcked(StreamPacket frame) {
    framesByOffset.remove(Long.valueOf(frame.offset));
    queuedBytes -= frame.data.length;

    if (blocked) {
      blocked = false;
      connection.onStreamUnblocked(streamId);
    }
  }

  /**
   * A lost frame moves back to pendingFrames, and consuming a negative amount returns its credit,
   * so createFrame can charge it again when it resends it at the same offset.
   */
  public void requeueFrame(StreamPacket frame) {
    framesByOffset.remove(Long.valueOf(frame.offset));

    pendingFrames.add(frame);
    flowController.consume(-1 * frame.data.length);
  }

  public FlowControlWindow getFlowController() {
    return flowController;
  }

  // --------------------------------------------------------------------------------
  // Internal Methods

  private boolean shouldSendMaxStreamData() {
    // After a fin write no FIN or RESET_STREAM is sent. Otherwise bidirectional streams qualify,
    // and unidirectional ones only on the side that opened them: type 2 on the client, type 3 on
    // the server.
    if (lastFrame)
      return false;

    if (streamType == 0 || streamType == 1)
      return true;
    else if (streamType == 2)
      return connection.isClient();
    else if (streamType == 3)
      return !connection.isClient();

    return false;
  }

  private boolean shouldSendStopSending() {
    // This is the reverse of shouldSendMaxStreamData for unidirectional streams: only the
    // receiving side qualifies, so type 2 on the server and type 3 on the client.
    if (streamType == 0 || streamType == 1)
      return true;
    else if (streamType == 2)
      return !connection.isClient();
    else if (streamType == 3)
      return connection.isClient();

    return false;
  }

  private void checkWritable() {
    if (closed)
      throw new ProtocolException(1003, "Cannot write to a closed stream");

    if (stopSending)
      throw new ProtocolException(1003, "Cannot write to a stop sending stream");

    // Only the side that opened a unidirectional stream may write to it.
    if (streamType == 2) {
      if (!connection.isClient())
        throw new ProtocolException(1003, "Server cannot write to a Client-Initiated Unidirectional Stream");
    } else if (streamType == 3) {
      if (connection.isClient())
        throw new ProtocolException(1003, "Client cannot write to a Server-Initiated Unidirectional Stream");
    }
  }

  /**
   * Takes the smaller of stream and connection credit, subtracts buffered bytes, caps the result
   * by the room left under 1048576 queued bytes, and floors it at zero. Stream 5000, connection
   * 3000, buffered 1000 and queued 1048000 give min(2000, 576) = 576.
   */
  public long getSendableBytes() {
    long available = flowController.getAvailable();
    int buffered = getBufferedLength();
    int sendBufferRemaining = 1048576 - queuedBytes;

    // Which is the lowest, the remaining capacity, stream flow control, or connection flow control?
    return Math.max(Math.min(Math.min(available, connection.getAvailableConnectionCredit()) - buffered, sendBufferRemaining), 0);
  }

  /**
   * Leaves connection and flowController null.
   */
  public QuicSendStream() {
  }

  public long getStreamId() {
    return streamId;
  }

  public int getStreamType() {
    return streamType;
  }

  public int getBytesWritten() {
    return bytesWritten;
  }

  public boolean isClosed() {
    return closed;
  }

  public boolean canSend() {
    // Returns false before the connection is established, even when credit is available.
    if (!connection.isEstablished())
      return false;

    long sendable = getSendableBytes();
    return (sendable > 0);
  }

  public boolean isDataReceived() {
    return dataReceived;
  }

  public boolean hasQueuedBytes() {
    return queuedBytes > 0;
  }

  public boolean isFinReceived() {
    return finReceived;
  }
}
