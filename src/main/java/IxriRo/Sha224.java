package IxriRo;

/** SHA-224. */
public class Sha224 extends HashAlgorithm {
  public Sha224() {
    super(new org.bouncycastle.crypto.digests.SHA224Digest());
  }
}
