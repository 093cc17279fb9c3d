package IxriRo;

/** SHA-512. */
public class Sha512 extends HashAlgorithm {
  public Sha512() {
    super(new org.bouncycastle.crypto.digests.SHA512Digest());
  }
}
