package IxriRo;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;

/** MD5 and SHA-1 of the same data, concatenated (36 bytes), as TLS 1.0 signs. */
public class Md5Sha1 extends HashAlgorithm {
  public Md5Sha1() {
    super(new Both(new MD5Digest(), new SHA1Digest()));
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    Md5Sha1 c = (Md5Sha1) super.cloneShallow();
    Both b = (Both) digest;
    c.digest = new Both(new MD5Digest(b.md5), new SHA1Digest(b.sha1));
    return c;
  }

  private static final class Both implements Digest {
    final MD5Digest md5;
    final SHA1Digest sha1;

    Both(MD5Digest md5, SHA1Digest sha1) {
      this.md5 = md5;
      this.sha1 = sha1;
    }

    public String getAlgorithmName() { return "MD5SHA1"; }
    public int getDigestSize() { return 36; }
    public void update(byte in) { md5.update(in); sha1.update(in); }
    public void update(byte[] in, int off, int len) { md5.update(in, off, len); sha1.update(in, off, len); }
    public int doFinal(byte[] out, int off) { md5.doFinal(out, off); sha1.doFinal(out, off + 16); return 36; }
    public void reset() { md5.reset(); sha1.reset(); }
  }
}
