package IxriRo;

/** Round trip time estimate of a QUIC connection (RFC 9002, section 5), in milliseconds. */
class RttEstimator {
  public long latestRtt = 0;
  public long smoothedRtt = 333;
  public long rttVar = 333 / 2;
  public long minRtt = 0;
  private boolean hasSample = false;

  /** Takes one sample; the peer's ack delay is subtracted where it does not go below min_rtt. */
  public void update(long latest, long ackDelay) {
    latestRtt = latest;
    if (!hasSample) {
      hasSample = true;
      minRtt = latest;
      smoothedRtt = latest;
      rttVar = latest / 2;
      return;
    }
    minRtt = Math.min(minRtt, latest);
    long adjusted = latest >= minRtt + ackDelay ? latest - ackDelay : latest;
    rttVar = (3 * rttVar + Math.abs(smoothedRtt - adjusted)) / 4;
    smoothedRtt = (7 * smoothedRtt + adjusted) / 8;
  }

  /** smoothed_rtt + max(4 * rttvar, 1 ms) + the given max ack delay. */
  public long getProbeTimeout(long maxAckDelay) {
    return smoothedRtt + Math.max(4 * rttVar, 1) + maxAckDelay;
  }

  /** 9/8 of the larger of the latest and smoothed RTT, at least 1 ms. */
  public long getLossDelay() {
    return Math.max(9 * Math.max(latestRtt, smoothedRtt) / 8, 1);
  }
}
