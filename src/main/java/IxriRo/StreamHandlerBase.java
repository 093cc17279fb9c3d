package IxriRo;

/** A handler of the bytes read from one source. */
public class StreamHandlerBase {
  protected final ByteSource source;

  public StreamHandlerBase(ByteSource source) {
    this.source = source;
  }

  public ByteSource getSource() {
    return source;
  }
}
