package IxriRo;

import java.util.Vector;

/** An attribute (PKCS#9, PKCS#12 bag attribute): its type OID and the SET of values. */
public class AttributeElement extends Element {
  public ObjectIdentifier type = new ObjectIdentifier();
  public Vector<Element> values = new Vector<>();

  public AttributeElement() {
    tag = 0x30;
  }

  @Override
  protected int decode(byte[] buf, int offset) throws ProtocolException {
    int i = type.parse(buf, offset);
    AnyElement set = new AnyElement();
    i = set.parse(buf, i);
    values.clear();
    values.addAll(AnyElement.readAll(set.getData()));
    return finishDecode(buf, i);
  }

  @Override
  public void encodeTo(DerElementBuilder e) throws ProtocolException {
    DerElementBuilder seq = new DerElementBuilder();
    type.applyTo(seq);
    DerElementBuilder set = new DerElementBuilder();
    for (Element v : values) v.encode(set);
    set.wrap(0x31);
    seq.add(set);
    seq.wrap(tag);
    e.write(seq.toByteArray());
  }
}
