package IxriRo;

/**
 * An OpenPGP signature subpacket (RFC 9580, section 5.2.3.7): its type (the packet tag), the
 * critical flag and its body, parsed into the subclass's fields on first use (ensureParsed; the
 * subclasses read and write their fields in readFields / writeFields and describe themselves into
 * description). Each subclass also sets its own field (mode, level, type or current) to 3; nothing
 * reads them.
 */
class SignatureSubpacket extends BasePacket {
  protected boolean critical = false;
  /** The signature version the subpacket was set up for. */
  protected int version = 0;
  protected int mode, level, type, current;

  protected void initialize(int subpacketType, int signatureVersion, boolean critical) {
    setTag(subpacketType);
    this.version = signatureVersion;
    this.critical = critical;
  }

  protected void initialize(int subpacketType, boolean critical) {
    initialize(subpacketType, 4, critical);
  }

  public boolean isCritical() {
    return critical;
  }

  /** The body bytes. */
  public byte[] getData() {
    return getBody();
  }
}
