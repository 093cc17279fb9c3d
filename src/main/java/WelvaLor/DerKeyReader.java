package WelvaLor;

import IxriRo.DerWriter;

/**
 * A BIT STRING element whose bits hold a key (bits[0] is the count of unused bits), or, made
 * from key bytes, a raw key (an EC point, an EdDSA or XDH key).
 */
public class DerKeyReader extends AbstractSubjectKey {
  public byte[] bits = new byte[0];

  public DerKeyReader() {
    typeTag = 3;
  }

  public DerKeyReader(byte[] keyBytes) {
    this();
    bits = keyBytes;
    setDone(true);
  }

  @Override
  protected void decodeObjectId() {
    bits = contents;
  }

  @Override
  public void encode(DerWriter w) {
    w.writeBytes(bits, 3);
  }
}
