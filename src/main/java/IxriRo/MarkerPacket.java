package IxriRo;

/** OpenPGP marker (packet tag 10); the body is kept as read. */
public class MarkerPacket extends BasePacket {
  public MarkerPacket() {
    setTag(10);
  }
}
