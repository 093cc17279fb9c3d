package IxriRo;

/** DerWriter under the name ObjectIdDecoder writes to. */
public class DerOutput extends DerWriter {
  public DerOutput() {
  }

  public DerOutput(byte[] data) {
    super(data);
  }
}
