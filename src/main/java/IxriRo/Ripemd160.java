package IxriRo;

/** RIPEMD-160. */
public class Ripemd160 extends HashAlgorithm {
  public Ripemd160() {
    super(new org.bouncycastle.crypto.digests.RIPEMD160Digest());
  }
}
