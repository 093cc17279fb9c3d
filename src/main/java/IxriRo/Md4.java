package IxriRo;

/** MD4 (RFC 1320). */
public class Md4 extends HashAlgorithm {
  public Md4() {
    super(new org.bouncycastle.crypto.digests.MD4Digest());
  }
}
