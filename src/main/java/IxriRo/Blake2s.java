package IxriRo;

/** BLAKE2s-256. */
public class Blake2s extends HashAlgorithm {
  public Blake2s() {
    super(new org.bouncycastle.crypto.digests.Blake2sDigest(256));
  }
}
