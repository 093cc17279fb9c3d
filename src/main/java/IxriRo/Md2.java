package IxriRo;

/** MD2 (RFC 1319). */
public class Md2 extends HashAlgorithm {
  public Md2() {
    super(new org.bouncycastle.crypto.digests.MD2Digest());
  }
}
