package IxriRo;

/** SHA-256. */
public class Sha256 extends HashAlgorithm {
  public Sha256() {
    super(new org.bouncycastle.crypto.digests.SHA256Digest());
  }
}
