package IxriRo;

/** A growable text buffer with formatting, hex dump and number parsing helpers. */
public class TextBuilder {
  private final StringBuilder text = new StringBuilder();

  public TextBuilder append(String s) {
    text.append(s);
    return this;
  }

  public TextBuilder append(char c) {
    text.append(c);
    return this;
  }

  public TextBuilder append(long n) {
    text.append(n);
    return this;
  }

  public TextBuilder appendFormat(String format, Object... args) {
    text.append(String.format(format, args));
    return this;
  }

  /** Appends the bytes as upper-case hex pairs separated by spaces. */
  public TextBuilder appendHex(byte[] data, int offset, int length) {
    for (int i = offset; i < offset + length; i++) {
      if (i > offset) text.append(' ');
      text.append(String.format("%02X", data[i] & 0xff));
    }
    return this;
  }

  /** Appends a hex dump, 16 bytes a line, each line led by its offset. */
  public TextBuilder appendHexDump(byte[] data) {
    for (int i = 0; i < data.length; i += 16) {
      text.append(String.format("%08X  ", i));
      appendHex(data, i, Math.min(16, data.length - i));
      text.append("\r\n");
    }
    return this;
  }

  public boolean isEqualTo(String s) {
    return text.toString().equals(s);
  }

  public int toInt() {
    return Integer.parseInt(text.toString().trim());
  }

  public long toLong() {
    return Long.parseLong(text.toString().trim());
  }

  public int length() {
    return text.length();
  }

  /** The text as UTF-8 bytes. */
  public byte[] getBytes() {
    return text.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
  }

  public String getText() {
    return text.toString();
  }

  @Override
  public String toString() {
    return text.toString();
  }
}
