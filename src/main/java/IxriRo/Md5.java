package IxriRo;

/** MD5. */
public class Md5 extends HashAlgorithm {
  public Md5() {
    super(new org.bouncycastle.crypto.digests.MD5Digest());
  }
}
