package IxriRo;

/** pkcs-12PbeParams (RFC 7292 C): salt and iteration count of the PKCS#12 PBE schemes. */
class CipherParams {
  public byte[] salt = Constants.EMPTY_BYTES;
  public int iterations;

  public void decode(DerDecoder d) {
    d.beginSequence();
    salt = d.readOctetString();
    iterations = d.readInteger();
    d.endSequence();
  }

  public void encode(DerEncoder e) {
    e.beginSequence();
    e.writeOctetString(salt);
    e.writeInteger(iterations);
    e.endSequence();
  }
}
