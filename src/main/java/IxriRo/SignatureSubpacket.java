package IxriRo;

/**
 * An OpenPGP signature subpacket (RFC 9580, section 5.2.3.7): its type (the packet tag), the
 * critical flag and its body, parsed into the subclass's fields on first use. The subpacket
 * files reach the same members under several names: initialize = init = configure,
 * ensureDecoded = ensureParsed, readBody / readPayload = reading, writePayload = writing,
 * output = textBuilder = description; each also keeps its own state field (mode, level, type or
 * current).
 */
class SignatureSubpacket extends BasePacket {
  protected final ByteTextBuffer output = description;
  protected final ByteTextBuffer textBuilder = description;
  protected boolean critical = false;
  /** The signature version the subpacket was set up for. */
  protected int version = 0;
  protected int mode, level, type, current;

  protected void initialize(int subpacketType, int signatureVersion, boolean critical) {
    setTag(subpacketType);
    this.version = signatureVersion;
    this.critical = critical;
  }

  protected void init(int subpacketType, int signatureVersion, boolean critical) {
    initialize(subpacketType, signatureVersion, critical);
  }

  protected void configure(int subpacketType, int signatureVersion, boolean critical) {
    initialize(subpacketType, signatureVersion, critical);
  }

  protected void init(int subpacketType, boolean critical) {
    initialize(subpacketType, 4, critical);
  }

  public boolean isCritical() {
    return critical;
  }

  /** The body bytes. */
  public byte[] getData() {
    return getBody();
  }

  protected void ensureDecoded() {
    ensureParsed();
  }

  @Override
  protected void parseBody() {
    readBody();
  }

  protected void readBody() throws ProtocolException {
    readPayload();
  }

  protected void readPayload() throws ProtocolFailureException {
    readFields();
  }

  @Override
  protected void writeBody(ByteTextBuffer out) {
    writePayload(out);
  }

  protected void writePayload(ByteTextBuffer out) throws ProtocolFailureException {
    writeFields(out);
  }

  /** n bytes (-1: the rest) of the body as text into out. */
  protected void readString(ByteTextBuffer out, int n) {
    readBytes(out, n);
  }
}
