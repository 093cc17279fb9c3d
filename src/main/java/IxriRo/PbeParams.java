package IxriRo;

/** PBES2-params (RFC 8018 A.4): the key derivation function and the encryption scheme. */
class PbeParams {
  public AlgorithmIdentifier keyDerivationFunc = new AlgorithmIdentifier();
  public AlgorithmIdentifier encryptionScheme = new AlgorithmIdentifier();

  public void decode(DerDecoder d) {
    d.beginSequence();
    keyDerivationFunc.decode(d);
    encryptionScheme.decode(d);
    d.endSequence();
  }

  public void encode(DerEncoder e) {
    e.beginSequence();
    keyDerivationFunc.encode(e);
    encryptionScheme.encode(e);
    e.endSequence();
  }
}
