package IxriRo;

/** OpenPGP user id (packet tag 13); the body is kept as read. */
public class UserIdPacket extends BasePacket {
  public UserIdPacket() {
    setTag(13);
  }
}
