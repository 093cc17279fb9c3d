package IxriRo;

/** OpenPGP one-pass signature (packet tag 4); the body is kept as read. */
public class OnePassSignaturePacket extends BasePacket {
  public OnePassSignaturePacket() {
    setTag(4);
  }
}
