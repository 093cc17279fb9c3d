package IxriRo;

/** A Microsoft user principal name (OtherName 1.3.6.1.4.1.311.20.2.3): a UTF8String. */
public class UpnElement extends AnyElement {
  /** The content as text. */
  public String getValue() {
    return new String(getData(), java.nio.charset.StandardCharsets.UTF_8);
  }
}
