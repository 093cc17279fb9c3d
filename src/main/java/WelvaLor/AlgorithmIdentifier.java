package WelvaLor;

import IxriRo.DerWriter;
import IxriRo.AnyElement;

/** An AlgorithmIdentifier element: the algorithm OID and its parameters (null when absent). */
public class AlgorithmIdentifier extends IxriRo.AsnElement {
  public ObjectIdElement algorithm = new ObjectIdElement();
  public AnyElement parameters;

  public AlgorithmIdentifier() {
    sequenceTag = 0x30;
  }

  @Override
  protected int parseContents(byte[] buf, int offset) {
    int i = algorithm.parse(buf, offset);
    parameters = null;
    if (i < offset + length) {
      parameters = new AnyElement();
      i = parameters.parse(buf, i);
    }
    return finishParse(buf, i);
  }

  @Override
  public void encode(DerWriter w) {
    DerWriter seq = new DerWriter();
    algorithm.encode(seq);
    if (parameters != null) parameters.encode(seq);
    seq.wrap(0x30);
    w.write(seq.toByteArray());
  }
}
