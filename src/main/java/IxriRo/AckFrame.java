package IxriRo;

import java.util.Vector;

/**
 * A QUIC ACK frame of one packet number space: ranges of acknowledged packet numbers (largest
 * first) and the ack delay in milliseconds. The loss detection marks whether it newly
 * acknowledged a packet.
 */
class AckFrame {
  private final int space;
  private final Vector ranges = new Vector();
  public long ackDelay = 0;
  private boolean newlyAcked = false;

  public AckFrame(int space) {
    this.space = space;
  }

  /** Acknowledges the packet numbers smallest..largest. */
  public AckFrame addRange(long smallest, long largest) {
    ranges.add(new long[] {smallest, largest});
    return this;
  }

  public boolean hasAck() {
    return !ranges.isEmpty();
  }

  public int getSpace() {
    return space;
  }

  public long getLargestAcked() {
    long largest = -1;
    for (int i = 0; i < ranges.size(); i++) largest = Math.max(largest, ((long[]) ranges.get(i))[1]);
    return largest;
  }

  public boolean acknowledges(long packetNumber) {
    for (int i = 0; i < ranges.size(); i++) {
      long[] r = (long[]) ranges.get(i);
      if (packetNumber >= r[0] && packetNumber <= r[1]) return true;
    }
    return false;
  }

  public boolean hasNewlyAcked() {
    return newlyAcked;
  }

  public void setNewlyAcked(boolean b) {
    newlyAcked = b;
  }
}
