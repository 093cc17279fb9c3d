package IxriRo;

/** OpenPGP trust (packet tag 12); the body is kept as read. */
public class TrustPacket extends BasePacket {
  public TrustPacket() {
    setTag(12);
  }
}
