package IxriRo;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.Mac;

/** A keyed hash fed like a HashAlgorithm: a BouncyCastle MAC (HMAC, keyed BLAKE2s). */
public abstract class KeyedHash extends HashAlgorithm {
  private final Mac mac;

  protected KeyedHash(Mac mac) {
    super(new MacDigest(mac));
    this.mac = mac;
  }

  /** The MAC seen as a digest, so HashAlgorithm's steps drive it. */
  private static final class MacDigest implements Digest {
    private final Mac mac;

    MacDigest(Mac mac) {
      this.mac = mac;
    }

    public String getAlgorithmName() { return mac.getAlgorithmName(); }
    public int getDigestSize() { return mac.getMacSize(); }
    public void update(byte in) { mac.update(in); }
    public void update(byte[] in, int off, int len) { mac.update(in, off, len); }
    public int doFinal(byte[] out, int off) { return mac.doFinal(out, off); }
    public void reset() { mac.reset(); }
  }
}
