package IxriRo;

/** Transforms whole blocks from one array into another (no padding, no final block). */
public interface BlockTransform {
  int transform(byte[] in, int offset, int length, byte[] out, int outOffset) throws CryptoException;
}
