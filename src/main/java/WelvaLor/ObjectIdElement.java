package WelvaLor;

/** An OBJECT IDENTIFIER element; oid is its dotted text. */
public class ObjectIdElement extends IxriRo.Element {
  public String oid = "";

  public ObjectIdElement() {
    typeTag = 6;
  }

  @Override
  protected void decodeObjectId() {
    oid = IxriRo.DerDecoder.oidToString(contents);
  }

  @Override
  public void encode(IxriRo.DerWriter w) {
    w.writeObjectId(oid, 6);
  }
}
