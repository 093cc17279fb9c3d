package IxriRo;

/** Any one element, kept as read (its tag and contents) and written back the same. */
public class AnyElement extends Element {
  public int decodeFrom(byte[] buf, int offset) throws ProtocolException {
    return parse(buf, offset);
  }

  /** decode(buf, offset) from outside: the whole element at offset. */
  public int decodeElement(byte[] buf, int offset) throws ProtocolException {
    return parse(buf, offset);
  }

  /** The elements that follow one another in c (a constructed element's contents). */
  static java.util.Vector<Element> readAll(byte[] c) throws ProtocolException {
    java.util.Vector<Element> list = new java.util.Vector<>();
    for (int i = 0; i < c.length;) {
      AnyElement e = new AnyElement();
      i = e.parse(c, i);
      list.add(e);
    }
    return list;
  }
}
