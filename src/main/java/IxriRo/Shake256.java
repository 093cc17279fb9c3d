package IxriRo;

/** SHAKE256 with 512 bits of output. */
public class Shake256 extends HashAlgorithm {
  public Shake256() {
    super(new org.bouncycastle.crypto.digests.SHAKEDigest(256));
  }
}
