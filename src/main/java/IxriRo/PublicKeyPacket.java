package IxriRo;

/** OpenPGP public key (packet tag 6); the body is kept as read. */
public class PublicKeyPacket extends BasePacket {
  public PublicKeyPacket() {
    setTag(6);
  }
}
