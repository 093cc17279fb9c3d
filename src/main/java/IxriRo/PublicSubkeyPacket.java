package IxriRo;

/** OpenPGP public subkey (packet tag 14); the body is kept as read. */
public class PublicSubkeyPacket extends PublicKeyPacket {
  public PublicSubkeyPacket() {
    setTag(14);
  }
}
