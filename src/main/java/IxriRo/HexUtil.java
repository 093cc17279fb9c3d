package IxriRo;

/** Hexadecimal digits in byte data. */
public final class HexUtil
{
  private HexUtil()
  {
  }

  /** The byte written as the two hex digits at data[pos] and data[pos + 1] (either case). */
  public static byte parseHexByte(byte[] data, int pos)
  {
    return (byte)((Character.digit(data[pos], 16) << 4) | Character.digit(data[pos + 1], 16));
  }
}
