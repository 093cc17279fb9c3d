package IxriRo;

import java.nio.charset.StandardCharsets;

/**
 * Byte helpers of the file-transfer components: fixed-width fields, hex text and the escaped
 * display form of byte sequences such as line ends ("\r\n").
 */
public class ByteUtils extends ByteCodec {

  /** A fixed-width ASCII field of len bytes at offset. */
  public static String readString(byte[] b, int offset, int length) {
    return new String(b, offset, length, StandardCharsets.ISO_8859_1);
  }

  public static byte[] readBytes(byte[] b, int offset, int length) {
    return copyRange(b, offset, length);
  }

  /** Bytes as hex text. */
  public static String encode(byte[] b) {
    return toHex(b);
  }

  /** Hex text as bytes. */
  public static byte[] decode(String s) {
    return hexToBytes(s);
  }

  public static String toRawString(byte[] b) {
    return b == null ? null : new String(b, StandardCharsets.ISO_8859_1);
  }

  /** Escaped text: \r, \n, \t, \\ and \xHH stand for their bytes; other characters for themselves. */
  public static byte[] parseBytes(String s) {
    if (s == null) return new byte[0];
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\' && i + 1 < s.length()) {
        char n = s.charAt(++i);
        if (n == 'r') out.write('\r');
        else if (n == 'n') out.write('\n');
        else if (n == 't') out.write('\t');
        else if (n == 'x' && i + 2 < s.length()) {
          out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
          i += 2;
        } else out.write(n);
      } else {
        byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
        out.write(b, 0, b.length);
      }
    }
    return out.toByteArray();
  }

  /** The escaped text of b, the inverse of parseBytes. */
  public static String formatBytes(byte[] b) {
    if (b == null) return "";
    StringBuilder sb = new StringBuilder();
    for (byte x : b) {
      int c = x & 0xFF;
      if (c == '\r') sb.append("\\r");
      else if (c == '\n') sb.append("\\n");
      else if (c == '\t') sb.append("\\t");
      else if (c == '\\') sb.append("\\\\");
      else if (c < 0x20 || c >= 0x7F) sb.append(String.format("\\x%02x", c));
      else sb.append((char) c);
    }
    return sb.toString();
  }

  public static String toDisplayString(byte[] b) {
    return formatBytes(b);
  }

  public static byte[] fromDisplayString(String s) {
    return parseBytes(s);
  }

  public static String join(String[] items, String sep) {
    return join(sep, items, false);
  }

  public static String[] splitValues(String s, String delimiters, boolean trim, boolean dropEmpty) {
    return split(s, delimiters, trim, dropEmpty);
  }

  public static String[] splitPath(String path, String separators) {
    return split(path, separators, false, true);
  }

  public static String[] splitTokens(String s, String delimiters, boolean trim) {
    return split(s, delimiters, trim, true);
  }
}
