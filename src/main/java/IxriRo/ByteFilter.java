package IxriRo;

/**
 * A filter that changes bytes in place, one way or back (the 7z/xz delta filter), carrying state
 * between calls; its settings travel as getState/setState bytes.
 */
public interface ByteFilter
{
  void reset();

  /** Filters length bytes of data in place, encoding when encode, else decoding; returns the length. */
  int transform(byte[] data, int length, boolean encode);

  byte[] getState();

  void setState(byte[] state);
}
