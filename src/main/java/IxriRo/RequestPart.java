package IxriRo;

/** Any one element, kept as read (its tag and contents) and written back the same. */
public class RequestPart extends Element {
  public int decodeFrom(byte[] buf, int offset) throws ProtocolException {
    return parse(buf, offset);
  }

  /** decode(buf, offset) from outside: the whole element at offset. */
  public int decodeElement(byte[] buf, int offset) throws ProtocolException {
    return parse(buf, offset);
  }
}
