package IxriRo;

/** OpenPGP signature (packet tag 2); the body is kept as read. */
public class SignaturePacket extends BasePacket {
  public SignaturePacket() {
    setTag(2);
  }
}
