package IxriRo;

/** OpenPGP secret key (packet tag 5); the body is kept as read. */
public class SecretKeyPacket extends BasePacket {
  public SecretKeyPacket() {
    setTag(5);
  }
}
