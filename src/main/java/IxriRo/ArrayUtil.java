package IxriRo;

/** Array slices. */
public class ArrayUtil {
  public static byte[] subArray(byte[] b, int offset, int length) {
    return java.util.Arrays.copyOfRange(b, offset, offset + length);
  }
}
