package IxriRo;

/**
 * Builds DER: elements are appended in order, then wrapped into a constructed element if wanted
 * (DerWriter, under the name most callers use).
 */
public class DerEncoder2 extends DerOutput {
  public DerEncoder2() {
  }

  public DerEncoder2(byte[] data) {
    super(data);
  }
}
