package IxriRo;

import java.util.Vector;

/**
 * Loss detection of one QUIC packet number space (RFC 9002, section 6): the packets in flight,
 * the largest acknowledged number and the time at which a packet will count as lost.
 */
class PacketNumberSpace {
  /** A packet is lost once a packet this many numbers later is acknowledged. */
  static final int PACKET_THRESHOLD = 3;

  private final SendManager manager;
  PacketList sentPackets = new PacketList();
  private final Vector ackedPackets = new Vector();
  long largestSent = -1;
  long largestAcked = -1;
  long lastAckElicitingTime = 0;
  long lossTime = 0;

  public PacketNumberSpace(SendManager manager) {
    this.manager = manager;
  }

  /** Refuses a packet number that is not above every number sent before. */
  public boolean onPacketSent(SentPacket packet, long time) {
    if (packet.packetNumber <= largestSent) return false;
    packet.timeSent = time;
    largestSent = packet.packetNumber;
    if (packet.ackEliciting) lastAckElicitingTime = time;
    sentPackets.add(packet);
    manager.totalSent++;
    return true;
  }

  public void onAckReceived(AckFrame ack) {
    largestAcked = Math.max(largestAcked, ack.getLargestAcked());
    SentPacket largestNewlyAcked = null;
    boolean ackEliciting = false;
    for (int i = sentPackets.size() - 1; i >= 0; i--) {
      SentPacket p = sentPackets.get(i);
      if (ack.acknowledges(p.packetNumber)) {
        sentPackets.remove(i);
        ackedPackets.add(p);
        manager.totalAcked++;
        ackEliciting |= p.ackEliciting;
        if (largestNewlyAcked == null || p.packetNumber > largestNewlyAcked.packetNumber) largestNewlyAcked = p;
      }
    }
    ack.setNewlyAcked(largestNewlyAcked != null);
    if (largestNewlyAcked == null) return;
    if (largestNewlyAcked.packetNumber == ack.getLargestAcked() && ackEliciting)
      manager.rttEstimator.update(System.currentTimeMillis() - largestNewlyAcked.timeSent, ack.ackDelay);
    Vector lost = detectLostPackets();
    if (lost.size() > 0) manager.connection.onPacketsLost(lost);
  }

  /** Removes and returns the packets that count as lost, and sets lossTime for the next one. */
  public Vector detectLostPackets() {
    Vector lost = new Vector();
    lossTime = 0;
    long lossDelay = manager.rttEstimator.getLossDelay();
    long lostSendTime = System.currentTimeMillis() - lossDelay;
    for (int i = 0; i < sentPackets.size(); i++) {
      SentPacket p = sentPackets.get(i);
      if (p.packetNumber > largestAcked) continue;
      if (p.timeSent <= lostSendTime || largestAcked >= p.packetNumber + PACKET_THRESHOLD) {
        sentPackets.remove(i--);
        p.inFlight = false;
        lost.add(p);
      } else if (lossTime == 0 || p.timeSent + lossDelay < lossTime) {
        lossTime = p.timeSent + lossDelay;
      }
    }
    manager.totalLost += lost.size();
    return lost;
  }

  public boolean hasAckElicitingInFlight() {
    for (int i = 0; i < sentPackets.size(); i++)
      if (sentPackets.get(i).ackEliciting && sentPackets.get(i).inFlight) return true;
    return false;
  }

  /** Removes and returns the acknowledged packets numbered up to largestAcked. */
  public Vector getAckedPackets(long largestAcked) {
    Vector result = new Vector();
    for (int i = 0; i < ackedPackets.size(); i++) {
      SentPacket p = (SentPacket) ackedPackets.get(i);
      if (p.packetNumber <= largestAcked) {
        result.add(p);
        ackedPackets.remove(i--);
      }
    }
    return result;
  }

  public PacketInfo getInfo() {
    PacketInfo info = new PacketInfo();
    info.largestSent = largestSent;
    info.largestAcked = largestAcked;
    info.lossTime = lossTime;
    info.packetsInFlight = sentPackets.size();
    return info;
  }
}
