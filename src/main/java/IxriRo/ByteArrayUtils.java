package IxriRo;

/**
 * Byte array helpers.
 */
public final class ByteArrayUtils {
  private ByteArrayUtils() {
  }

  /** A copy of data, or null for null. */
  public static byte[] copy(byte[] data) {
    return data == null ? null : data.clone();
  }
}
