package IxriRo;

/** An X.509 Extension: its OID, the critical flag (default false) and the OCTET STRING value. */
public class ExtensionElement extends Element {
  public ObjectIdentifier extnId = new ObjectIdentifier();
  public boolean critical;
  public byte[] value = new byte[0];

  public ExtensionElement() {
    tag = 0x30;
  }

  @Override
  protected int decode(byte[] buf, int offset) throws ProtocolException {
    int i = extnId.parse(buf, offset);
    AnyElement next = new AnyElement();
    i = next.parse(buf, i);
    if (next.getTag() == 0x01) {
      critical = next.getData().length > 0 && next.getData()[0] != 0;
      next = new AnyElement();
      i = next.parse(buf, i);
    }
    if (next.getTag() != 0x04) throw new ProtocolException(446, "Error decoding: extension value is not an OCTET STRING.");
    value = next.getData();
    return finishDecode(buf, i);
  }

  @Override
  public void encode(DerElementBuilder e) throws ProtocolException {
    DerElementBuilder seq = new DerElementBuilder();
    extnId.applyTo(seq);
    if (critical) seq.addBoolean(true, 0x01);
    seq.addOctetString(value);
    seq.wrap(tag);
    e.write(seq.toByteArray());
  }
}
