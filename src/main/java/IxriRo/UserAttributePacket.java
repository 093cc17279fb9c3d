package IxriRo;

/** OpenPGP user attribute (packet tag 17); the body is kept as read. */
public class UserAttributePacket extends BasePacket {
  public UserAttributePacket() {
    setTag(17);
  }
}
