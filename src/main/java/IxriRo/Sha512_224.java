package IxriRo;

/** SHA-512/224. */
public class Sha512_224 extends HashAlgorithm {
  public Sha512_224() {
    super(new org.bouncycastle.crypto.digests.SHA512tDigest(224));
  }
}
