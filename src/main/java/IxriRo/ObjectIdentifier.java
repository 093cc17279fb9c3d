package IxriRo;

/** An OBJECT IDENTIFIER element whose dotted text is value. */
public class ObjectIdentifier extends ObjectIdDecoder {
  public String value = "";

  @Override
  protected void decodeObjectId() {
    super.decodeObjectId();
    value = objectId;
  }

  @Override
  public void applyTo(DerOutput e) throws ProtocolException {
    objectId = value;
    super.applyTo(e);
  }
}
