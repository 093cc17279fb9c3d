package IxriRo;

/** OpenPGP public-key encrypted session key (packet tag 1); the body is kept as read. */
public class PublicKeyEncSessionKeyPacket extends BasePacket {
  public PublicKeyEncSessionKeyPacket() {
    setTag(1);
  }
}
