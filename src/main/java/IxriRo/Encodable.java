package IxriRo;

/** An ASN.1 element that writes itself in DER. */
public interface Encodable {
  void encodeTo(DerEncoder2 encoder) throws ProtocolException;
}
