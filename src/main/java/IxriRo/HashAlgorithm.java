package IxriRo;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.util.Memoable;

/**
 * A hash algorithm fed in parts: transformBlock adds data, transformFinalBlock adds the last part
 * and computes the hash (getHash), initialize starts again. The work is done by a BouncyCastle
 * digest (the JDK lacks MD2/MD4, RIPEMD-160, Keccak, SHAKE and BLAKE2).
 */
public abstract class HashAlgorithm implements Cloneable {
  protected Digest digest;
  private byte[] hash;

  protected HashAlgorithm(Digest digest) {
    this.digest = digest;
  }

  public void initialize() {
    digest.reset();
    hash = null;
  }

  public int transformBlock(byte[] data, int offset, int length, byte[] out, int outOffset) {
    digest.update(data, offset, length);
    if (out != null) System.arraycopy(data, offset, out, outOffset, length);
    return length;
  }

  public byte[] transformFinalBlock(byte[] data, int offset, int length) {
    if (data != null) digest.update(data, offset, length);
    hash = new byte[digest.getDigestSize()];
    digest.doFinal(hash, 0);
    return data == null ? new byte[0] : java.util.Arrays.copyOfRange(data, offset, offset + length);
  }

  public byte[] getHash() {
    return hash;
  }

  public int getHashSize() {
    return digest.getDigestSize() * 8;
  }

  protected Object cloneShallow() throws CloneNotSupportedException {
    return super.clone();
  }

  /** A copy with the same state. */
  @Override
  public Object clone() throws CloneNotSupportedException {
    HashAlgorithm c = (HashAlgorithm) super.clone();
    if (!(digest instanceof Memoable)) throw new CloneNotSupportedException();
    c.digest = (Digest) ((Memoable) digest).copy();
    return c;
  }
}
