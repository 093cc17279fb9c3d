package IxriRo;

/**
 * RSASSA-PSS-params (RFC 8017 A.2.3): [0] hash algorithm (SHA-1), [1] mask generation (MGF1
 * with SHA-1), [2] salt length (20), [3] trailer field (1); defaults are left out when encoding.
 */
class SignatureAlgorithm {
  public AlgorithmIdentifier hashAlgorithm = sha1();
  public AlgorithmIdentifier maskGenAlgorithm = mgf1(sha1());
  public int saltLength = 20;
  public int trailerField = 1;

  static AlgorithmIdentifier sha1() {
    AlgorithmIdentifier a = new AlgorithmIdentifier();
    a.algorithm = "1.3.14.3.2.26";
    a.parameters = new byte[0];
    return a;
  }

  static AlgorithmIdentifier mgf1(AlgorithmIdentifier hash) {
    AlgorithmIdentifier a = new AlgorithmIdentifier();
    a.algorithm = "1.2.840.113549.1.1.8";
    DerEncoder e = new DerEncoder();
    hash.encode(e);
    a.parameters = e.toByteArray();
    return a;
  }

  public void decode(DerDecoder d) {
    d.beginSequence();
    while (d.hasMore()) {
      int tag = d.peekTag();
      d.beginTagged(tag);
      if (tag == 0xa0) {
        hashAlgorithm = new AlgorithmIdentifier();
        hashAlgorithm.decode(d);
      } else if (tag == 0xa1) {
        maskGenAlgorithm = new AlgorithmIdentifier();
        maskGenAlgorithm.decode(d);
      } else if (tag == 0xa2) {
        saltLength = d.readInteger();
      } else if (tag == 0xa3) {
        trailerField = d.readInteger();
      }
      d.endTagged();
    }
    d.endSequence();
  }

  public void encode(DerEncoder e) {
    e.beginSequence();
    if (!"1.3.14.3.2.26".equals(hashAlgorithm.algorithm)) {
      e.beginConstructed(0xa0);
      hashAlgorithm.encode(e);
      e.endConstructed();
    }
    DerEncoder m = new DerEncoder();
    maskGenAlgorithm.encode(m);
    DerEncoder def = new DerEncoder();
    mgf1(sha1()).encode(def);
    if (!java.util.Arrays.equals(m.toByteArray(), def.toByteArray())) {
      e.beginConstructed(0xa1);
      e.writeEncoded(m.toByteArray());
      e.endConstructed();
    }
    if (saltLength != 20) {
      e.beginConstructed(0xa2);
      e.writeInteger(saltLength);
      e.endConstructed();
    }
    if (trailerField != 1) {
      e.beginConstructed(0xa3);
      e.writeInteger(trailerField);
      e.endConstructed();
    }
    e.endSequence();
  }
}
