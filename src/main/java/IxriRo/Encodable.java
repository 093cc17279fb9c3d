package IxriRo;

/** An ASN.1 element that writes itself in DER. */
public interface Encodable {
  void encodeTo(DerElementBuilder encoder) throws ProtocolException;
}
