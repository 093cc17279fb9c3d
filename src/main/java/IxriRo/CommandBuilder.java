package IxriRo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Builds one OFTP command: fixed-width text fields (left-justified, space-padded), zero-padded
 * numbers and raw bytes. A value wider than its field is refused, or cut when truncate is set.
 */
public class CommandBuilder
{
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final boolean truncate;

  public CommandBuilder(boolean truncate)
  {
    this.truncate = truncate;
  }

  public void writeText(String text)
  {
    byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
    out.write(b, 0, b.length);
  }

  public void writeField(String value, int width, String name)
  {
    String v = value == null ? "" : value;
    if(v.length() > width)
    {
      if(!truncate)
        throw new ProtocolException(811, "The value of " + name + " is longer than " + width + " characters.");
      v = v.substring(0, width);
    }
    writeText(StringUtils.pad(v, width, false));
  }

  public void writeNumber(int value, int width, String name)
  {
    String v = Integer.toString(value);
    if(value < 0 || v.length() > width)
      throw new ProtocolException(811, "The value of " + name + " does not fit " + width + " digits.");
    while(v.length() < width)
      v = "0" + v;
    writeText(v);
  }

  public void writeByte(int b)
  {
    out.write(b);
  }

  public void writeBytes(byte[] b)
  {
    out.write(b, 0, b.length);
  }

  public byte[] toByteArray()
  {
    return out.toByteArray();
  }

  /** A two-byte big-endian length. */
  public static int readLength(byte high, byte low)
  {
    return ((high & 0xFF) << 8) | (low & 0xFF);
  }
}
