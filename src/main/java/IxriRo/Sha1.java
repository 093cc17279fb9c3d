package IxriRo;

/** SHA-1. */
public class Sha1 extends HashAlgorithm {
  public Sha1() {
    super(new org.bouncycastle.crypto.digests.SHA1Digest());
  }
}
