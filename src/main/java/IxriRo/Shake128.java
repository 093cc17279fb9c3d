package IxriRo;

/** SHAKE128 with 256 bits of output. */
public class Shake128 extends HashAlgorithm {
  public Shake128() {
    super(new org.bouncycastle.crypto.digests.SHAKEDigest(128));
  }
}
