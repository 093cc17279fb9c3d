package IxriRo;

/** SHA-384. */
public class Sha384 extends HashAlgorithm {
  public Sha384() {
    super(new org.bouncycastle.crypto.digests.SHA384Digest());
  }
}
