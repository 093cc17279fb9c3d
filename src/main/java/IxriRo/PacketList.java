package IxriRo;

import java.util.Vector;

/** The sent packets of a packet number space that are not yet acknowledged or lost, in order. */
class PacketList {
  private Vector packets = new Vector();

  public void add(SentPacket packet) {
    packets.add(packet);
  }

  public int size() {
    return packets.size();
  }

  public SentPacket get(int i) {
    return (SentPacket) packets.get(i);
  }

  public void remove(int i) {
    packets.remove(i);
  }

  /** Returns every packet and empties the list. */
  public Vector removeAll() {
    Vector all = packets;
    packets = new Vector();
    return all;
  }
}
