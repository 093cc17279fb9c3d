package IxriRo;

/** OpenPGP padding (RFC 9580) (packet tag 21); the body is kept as read. */
public class PaddingPacket extends BasePacket {
  public PaddingPacket() {
    setTag(21);
  }
}
