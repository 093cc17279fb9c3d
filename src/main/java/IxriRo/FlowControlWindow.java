package IxriRo;

/**
 * Send credit of one QUIC stream: the peer's limit for the stream less what was sent. Credit
 * consumed here is also taken from the connection's credit. The receive windows (initial and
 * maximum) play no part on the send side.
 */
class FlowControlWindow {
  private final QuicConnectionContext connection;
  private long maxData;
  private long consumed = 0;

  public FlowControlWindow(QuicConnectionContext connection, long streamId, long initialWindow, long maxWindow, long maxData) {
    this.connection = connection;
    this.maxData = maxData;
  }

  public long getAvailable() {
    return Math.max(0, maxData - consumed);
  }

  /** Takes credit; a negative count gives it back (a frame to be sent again). */
  public void consume(long count) {
    consumed += count;
    connection.consumeConnectionCredit(count);
  }

  /** A MAX_STREAM_DATA frame raises the limit; a lower value is ignored. */
  public void setMaxData(long max) {
    if (max > maxData) maxData = max;
  }
}
