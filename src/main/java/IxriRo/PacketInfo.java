package IxriRo;

/** A snapshot of one packet number space's loss detection state. */
class PacketInfo {
  public long largestSent;
  public long largestAcked;
  public long lossTime;
  public int packetsInFlight;
}
