package IxriRo;

/**
 * A filter that changes bytes in place, one way or back (the 7z/xz delta filter), carrying state
 * between calls; its settings travel as getState/setState bytes.
 */
public interface ByteFilter
{
  void reset();

  /** Filters length bytes of data in place, backwards (undoing) when isDecrypt; returns the length. */
  int transform(byte[] data, int length, boolean isDecrypt);

  byte[] getState();

  void setState(byte[] state);
}
