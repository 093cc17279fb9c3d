package IxriRo;

/** BLAKE2b-512. */
public class Blake2b extends HashAlgorithm {
  public Blake2b() {
    super(new org.bouncycastle.crypto.digests.Blake2bDigest(512));
  }
}
