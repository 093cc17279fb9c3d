package IxriRo;

/** A QUIC RESET_STREAM frame: stream id, application error code and final size. */
class ResetStreamFrame {
  public long streamId;
  public long errorCode;
  public long finalSize;

  public ResetStreamFrame(long streamId, long errorCode, long finalSize) {
    this.streamId = streamId;
    this.errorCode = errorCode;
    this.finalSize = finalSize;
  }
}
