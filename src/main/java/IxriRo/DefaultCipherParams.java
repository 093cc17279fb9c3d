package IxriRo;

/** OpenPGP trust (packet tag 12); the body is kept as read. */
public class DefaultCipherParams extends BasePacket {
  public DefaultCipherParams() {
    setTag(12);
  }
}
