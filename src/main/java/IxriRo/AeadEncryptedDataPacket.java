package IxriRo;

/** OpenPGP AEAD encrypted data (RFC 4880bis) (packet tag 20); the body is kept as read. */
public class AeadEncryptedDataPacket extends BasePacket {
  public AeadEncryptedDataPacket() {
    setTag(20);
  }
}
