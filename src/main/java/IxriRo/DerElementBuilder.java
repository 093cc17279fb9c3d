package IxriRo;

/**
 * Builds DER: elements are appended in order, then wrapped into a constructed element if wanted
 * (DerWriter, under the name most callers use).
 */
public class DerElementBuilder extends DerOutput {
  public DerElementBuilder() {
  }

  public DerElementBuilder(byte[] data) {
    super(data);
  }
}
