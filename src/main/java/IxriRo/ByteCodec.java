package IxriRo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Byte and text helpers of the protocol components: byte-array slices, big-endian numbers, UTF-8,
 * hex and base64 text, PEM blocks and list splitting. The string helpers come from StringUtils.
 * Encoding numbers used by encode/decode: 1 = base64 with MIME line breaks, 2 = hex,
 * 3 = URL encoding, 8 = base64 on one line.
 */
public class ByteCodec extends StringUtils {

  public static final int BASE64_MIME = 1, HEX = 2, URL = 3, BASE64 = 8;

  // ---- slices ----
  public static byte[] copy(byte[] b) {
    return b == null ? null : b.clone();
  }

  public static byte[] copyRange(byte[] b, int offset, int length) {
    return Arrays.copyOfRange(b, offset, offset + length);
  }

  public static byte[] subArray(byte[] b, int offset, int length) {
    return copyRange(b, offset, length);
  }

  public static byte[] subarray(byte[] b, int offset, int length) {
    return copyRange(b, offset, length);
  }

  /** Bytes from index from up to (not including) index to. */
  public static byte[] copyOfRange(byte[] b, int from, int to) {
    return Arrays.copyOfRange(b, from, to);
  }

  public static String slice(String s, int from, int to) {
    return s.substring(from, to);
  }

  public static String substring(String s, int from, int to) {
    return s.substring(from, to);
  }

  // ---- numbers, big-endian ----
  public static int toInt(byte[] b, int offset, int length) {
    return (int) toLong(b, offset, length);
  }

  public static int readInt(byte[] b, int offset) {
    return toInt(b, offset, 4);
  }

  public static long toLong(byte[] b, int offset, int length) {
    long v = 0;
    for (int i = 0; i < length; i++) v = (v << 8) | (b[offset + i] & 0xFF);
    return v;
  }

  public static long bytesToLong(byte[] b, int offset, int length) {
    return toLong(b, offset, length);
  }

  public static long toLong(String s) {
    return Long.parseLong(s.trim());
  }

  public static long parseLong(String s) {
    return Long.parseLong(s.trim());
  }

  public static long parseLong(String s, int radix) {
    return Long.parseLong(s.trim(), radix);
  }

  public static byte[] intToBytes(int v) {
    return longToBytes(v, 4);
  }

  public static byte[] longToBytes(long v, int length) {
    byte[] b = new byte[length];
    writeNumber(v, b, 0, length);
    return b;
  }

  public static void writeNumber(long v, byte[] b, int offset, int length) {
    for (int i = length - 1; i >= 0; i--, v >>>= 8) b[offset + i] = (byte) v;
  }

  public static long currentTimeSeconds() {
    return System.currentTimeMillis() / 1000L;
  }

  // ---- text ----
  public static byte[] toBytes(String s, String charset) {
    return getBytes(s, charset);
  }

  /** The value as a big-endian number of length bytes. */
  public static byte[] toBytes(long value, int length) {
    return longToBytes(value, length);
  }

  public static byte[] encodeUtf8(String s) {
    return toBytes(s);
  }

  public static byte[] utf8Bytes(String s) {
    return encodeUtf8(s);
  }

  public static byte[] toUtf8Bytes(String s) {
    return encodeUtf8(s);
  }

  public static byte[] encodeString(String s) {
    return encodeUtf8(s);
  }

  public static byte[] encodeSymbol(String s) {
    return s == null ? null : s.getBytes(StandardCharsets.US_ASCII);
  }

  public static byte[] encode(String s) {
    return encodeUtf8(s);
  }

  public static String decodeUtf8(byte[] b) {
    return b == null ? null : new String(b, StandardCharsets.UTF_8);
  }

  public static String decodeString(byte[] b) {
    return decodeUtf8(b);
  }

  public static String fromBytes(byte[] b) {
    return decodeUtf8(b);
  }

  public static String toText(byte[] b) {
    return decodeUtf8(b);
  }

  public static String newString(byte[] b) {
    return decodeUtf8(b);
  }

  public static String toAscii(byte[] b) {
    return b == null ? null : new String(b, StandardCharsets.US_ASCII);
  }

  /** Len bytes of b from offset, as text. */
  public static String decode(byte[] b, int offset, int length) {
    return new String(b, offset, length, StandardCharsets.UTF_8);
  }

  /** The DNS host name in ASCII (IDN names in their punycode form). */
  public static byte[] toServerNameBytes(String host) {
    return encodeSymbol(java.net.IDN.toASCII(host));
  }

  public static boolean textEquals(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  // ---- base64, hex, URL ----
  public static String encodeBytes(byte[] b) {
    return encodeBase64(b);
  }

  public static String encodeToString(byte[] b) {
    return encodeBase64(b);
  }

  public static byte[] decodeBytes(String s) {
    return decodeBinary(s);
  }

  public static byte[] decodeBase64(String s) {
    return decodeBytes(s);
  }

  public static byte[] fromHex(String s) {
    return hexToBytes(s);
  }

  public static String bytesToHex(byte[] b) {
    return toHex(b);
  }

  public static byte[] encode(int format, byte[] b) {
    if (b == null) return null;
    switch (format) {
      case BASE64_MIME: return Base64.getMimeEncoder().encode(b);
      case HEX: return encodeSymbol(toHex(b));
      case URL: return encodeSymbol(urlEncode(decodeUtf8(b)));
      case BASE64: return Base64.getEncoder().encode(b);
      default: return b.clone();
    }
  }

  public static byte[] decode(int format, byte[] b) {
    if (b == null) return null;
    switch (format) {
      case BASE64_MIME:
      case BASE64: return Base64.getMimeDecoder().decode(b);
      case HEX: return hexToBytes(toAscii(b).trim());
      case URL: return encodeUtf8(urlDecode(toAscii(b)));
      default: return b.clone();
    }
  }

  public static String encode(int format, String s) {
    return toAscii(encode(format, encodeUtf8(s)));
  }

  public static byte[] encode(String s, String charset) {
    return getBytes(s, charset);
  }

  /** True when b holds only base64 text: a whole number of 4-character groups. */
  public static boolean isEncoded(byte[] b) {
    if (b == null || b.length == 0 || b.length % 4 != 0) return false;
    for (int i = 0; i < b.length; i++) {
      int c = b[i];
      boolean ok = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/'
          || (c == '=' && i >= b.length - 2);
      if (!ok) return false;
    }
    return true;
  }

  /** An empty array for null. */
  public static byte[] normalize(byte[] b) {
    return b == null ? new byte[0] : b;
  }

  /** Line ends as CRLF. */
  public static String normalize(String s) {
    return s == null ? null : s.replace("\r\n", "\n").replace("\n", "\r\n");
  }

  /** A PEM-style block: BEGIN/END lines around the base64 text, 64 characters a line. */
  public static String encodeBlock(byte[] b, String label, int format) {
    String body = Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(b);
    return "-----BEGIN " + label + "-----\n" + body + "\n-----END " + label + "-----\n";
  }

  /** The bytes of the first PEM block with the given label, or null. */
  public static byte[] decodePem(byte[] text, String label) {
    String s = toAscii(text);
    String begin = "-----BEGIN " + label + "-----", end = "-----END " + label + "-----";
    int a = s.indexOf(begin);
    if (a < 0) return null;
    int z = s.indexOf(end, a);
    if (z < 0) return null;
    return Base64.getMimeDecoder().decode(s.substring(a + begin.length(), z).trim());
  }

  // ---- lists ----
  public static boolean isEmpty(String[] items) {
    return items == null || items.length == 0;
  }

  public static boolean isEmpty(byte[] b) {
    return b == null || b.length == 0;
  }

  public static String join(String sep, String[] items) {
    return join(sep, items, false);
  }

  /** Splits at any of the delimiter characters; trims the items and drops empty ones when asked. */
  public static String[] split(String s, String delimiters, boolean trim, boolean dropEmpty) {
    List<String> out = new ArrayList<>();
    if (s == null) return new String[0];
    int from = 0;
    for (int i = 0; i <= s.length(); i++) {
      if (i == s.length() || delimiters.indexOf(s.charAt(i)) >= 0) {
        String t = s.substring(from, i);
        if (trim) t = t.trim();
        if (!dropEmpty || t.length() > 0) out.add(t);
        from = i + 1;
      }
    }
    return out.toArray(new String[0]);
  }

  public static String[] split(String s, String delimiters, boolean trim) {
    return split(s, delimiters, trim, false);
  }

  public static String[] splitList(String s, String delimiters, boolean trim, boolean dropEmpty) {
    // an empty list has no items, even when empty items are kept
    if (s == null || s.length() == 0) return new String[0];
    return split(s, delimiters, trim, dropEmpty);
  }

  public static String[] splitWithOptions(String s, String delimiters, boolean trim, boolean dropEmpty) {
    return split(s, delimiters, trim, dropEmpty);
  }

  /** a followed by b. */
  public static byte[] concat(byte[] a, byte[] b) {
    byte[] out = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, out, a.length, b.length);
    return out;
  }
}
