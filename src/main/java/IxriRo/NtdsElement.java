package IxriRo;

/** A Microsoft NTDS object security id (OtherName 1.3.6.1.4.1.311.25.1), kept as read. */
public class NtdsElement extends AnyElement {
  /** The content as text. */
  public String getValue() {
    return new String(getData(), java.nio.charset.StandardCharsets.UTF_8);
  }
}
