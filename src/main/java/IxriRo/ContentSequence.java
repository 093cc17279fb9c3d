package IxriRo;

/**
 * An explicitly tagged element ([0] = 160 ...) that holds one inner element: any element
 * (decode) or one of a given type (decodeAs).
 */
public class ContentSequence extends Element {
  public Element value;
  private Element expected;

  public ContentSequence(int tag) {
    this.tag = tag;
  }

  public int decode(byte[] buf, int index, BerDecodeContext context) throws ProtocolException {
    expected = new AnyElement();
    return parse(buf, index);
  }

  public int decodeAs(byte[] buf, int index, Element inner) throws ProtocolException {
    expected = inner;
    return parse(buf, index);
  }

  @Override
  protected int decode(byte[] buf, int offset) throws ProtocolException {
    value = expected != null ? expected : new AnyElement();
    return finishDecode(buf, value.parse(buf, offset));
  }

  @Override
  public void encode(DerElementBuilder e) throws ProtocolException {
    DerElementBuilder inner = new DerElementBuilder();
    value.encode(inner);
    inner.wrap(tag);
    e.write(inner.toByteArray());
  }
}
