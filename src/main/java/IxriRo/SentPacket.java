package IxriRo;

import java.util.Vector;

/** A QUIC packet that was sent: its number, send time, size and the frames it carried. */
class SentPacket {
  public long packetNumber;
  public long timeSent;
  public int size;
  public boolean ackEliciting;
  public boolean inFlight;
  public Vector frames = new Vector();

  public SentPacket(long packetNumber, int size, boolean ackEliciting) {
    this.packetNumber = packetNumber;
    this.size = size;
    this.ackEliciting = ackEliciting;
    this.inFlight = true;
  }
}
