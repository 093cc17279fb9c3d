package IxriRo;

/** A CMS / PKCS#7 ContentInfo element: the content type and the explicit [0] content. */
public class ContentInfoElement extends Element {
  public ObjectIdentifier contentType = new ObjectIdentifier();
  public ContentSequence content = new ContentSequence(160);

  public ContentInfoElement() {
    tag = 0x30;
  }

  @Override
  protected int decode(byte[] buf, int offset) throws ProtocolException {
    int i = contentType.parse(buf, offset);
    if (i < offset + length || indefinite && buf[i] != 0) i = content.decode(buf, i, new BerDecodeContext());
    return finishDecode(buf, i);
  }

  @Override
  public void encode(DerElementBuilder e) throws ProtocolException {
    DerElementBuilder seq = new DerElementBuilder();
    contentType.applyTo(seq);
    if (content.value != null) content.encode(seq);
    seq.wrap(tag);
    e.write(seq.toByteArray());
  }
}
