package IxriRo;

/** SHA-512/256. */
public class Sha512_256 extends HashAlgorithm {
  public Sha512_256() {
    super(new org.bouncycastle.crypto.digests.SHA512tDigest(256));
  }
}
