package IxriRo;

/** A QUIC STOP_SENDING frame: stream id and application error code. */
class StopSendingFrame {
  public long streamId;
  public long errorCode;

  public StopSendingFrame(long streamId, long errorCode) {
    this.streamId = streamId;
    this.errorCode = errorCode;
  }
}
