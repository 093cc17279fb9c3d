package IxriRo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A mutable run of bytes that doubles as a text value (UTF-8): the out-parameter and string
 * builder of path helpers, and the byte buffer of packet writers. Text methods read and write
 * the same bytes; append(char) with a code below 256 appends one byte.
 */
public class ByteTextBuffer {
  private byte[] buf = new byte[16];
  private int len;

  public ByteTextBuffer() {
  }

  public ByteTextBuffer(String text) {
    setText(text);
  }

  public ByteTextBuffer(byte[] data) {
    setData(data);
  }

  private void ensure(int extra) {
    if (len + extra > buf.length) buf = Arrays.copyOf(buf, Math.max(buf.length * 2, len + extra));
  }

  // ---- bytes ----
  public ByteTextBuffer append(byte[] b, int count) {
    return append(b, 0, count);
  }

  public ByteTextBuffer append(byte[] b, int offset, int count) {
    ensure(count);
    System.arraycopy(b, offset, buf, len, count);
    len += count;
    return this;
  }

  public ByteTextBuffer append(byte[] b) {
    return append(b, 0, b.length);
  }

  public ByteTextBuffer append(byte b) {
    ensure(1);
    buf[len++] = b;
    return this;
  }

  public ByteTextBuffer appendByte(int b) {
    return append((byte) b);
  }

  public void write(byte[] b, int count) {
    append(b, 0, count);
  }

  public void set(byte[] b, int count) {
    len = 0;
    append(b, 0, count);
  }

  public void setData(byte[] b) {
    len = 0;
    if (b != null) append(b, 0, b.length);
  }

  public void setData(byte[] b, int count) {
    set(b, count);
  }

  public void setContent(byte[] b, int count) {
    set(b, count);
  }

  public void setBytes(byte[] b) {
    setData(b);
  }

  /** A copy of the bytes held. */
  public byte[] getData() {
    return Arrays.copyOf(buf, len);
  }

  public byte[] getBytes() {
    return getData();
  }

  public byte[] toByteArray() {
    return getData();
  }

  /** The bytes from index from to the end. */
  public byte[] tail(int from) {
    return Arrays.copyOfRange(buf, from, len);
  }

  /** Drops the first count bytes. */
  public void skip(int count) {
    System.arraycopy(buf, count, buf, 0, len - count);
    len -= count;
  }

  public int length() {
    return len;
  }

  public int getLength() {
    return len;
  }

  public void clear() {
    len = 0;
  }

  public void reset() {
    len = 0;
  }

  // ---- text ----
  public String getText() {
    return new String(buf, 0, len, StandardCharsets.UTF_8);
  }

  public String getString() { return getText(); }
  public String getValue() { return getText(); }
  public String asString() { return getText(); }

  public void setText(String s) {
    len = 0;
    if (s != null) append(s);
  }

  public void setString(String s) { setText(s); }
  public void setValue(String s) { setText(s); }

  public ByteTextBuffer append(String s) {
    return append(s.getBytes(StandardCharsets.UTF_8));
  }

  public ByteTextBuffer append(char c) {
    return c < 256 ? append((byte) c) : append(String.valueOf(c));
  }

  public ByteTextBuffer append(int v) { return append(String.valueOf(v)); }
  public ByteTextBuffer append(long v) { return append(String.valueOf(v)); }
  public ByteTextBuffer appendChar(char c) { return append(c); }
  public ByteTextBuffer appendText(String s) { return append(s); }
  public ByteTextBuffer appendString(String s) { return append(s); }
  public ByteTextBuffer appendInt(int v) { return append(String.valueOf(v)); }

  /** The value as hex digits (lower case, no prefix). */
  public ByteTextBuffer appendHex(long v) {
    return append(Long.toHexString(v));
  }

  /** Replaces the text by String.format(pattern, args). */
  public void format(String pattern, Object[] args) {
    setText(String.format(pattern, args));
  }

  public void trim() { setText(getText().trim()); }
  public void toLowerCase() { setText(getText().toLowerCase()); }

  public boolean startsWith(String s) { return getText().startsWith(s); }
  public boolean endsWith(String s) { return getText().endsWith(s); }

  public boolean textEquals(String s) { return getText().equals(s); }
  public boolean valueEquals(String s) { return textEquals(s); }
  public boolean equalsString(String s) { return textEquals(s); }

  /** Same bytes as other. */
  public boolean sameAs(ByteTextBuffer other) {
    return other != null && Arrays.equals(buf, 0, len, other.buf, 0, other.len);
  }

  public boolean contentEquals(ByteTextBuffer other) { return sameAs(other); }

  /** Equal to a String with the same text or a ByteTextBuffer with the same bytes. */
  @Override
  public boolean equals(Object o) {
    if (o instanceof String) return textEquals((String) o);
    return o instanceof ByteTextBuffer && sameAs((ByteTextBuffer) o);
  }

  @Override
  public int hashCode() {
    int h = 1;
    for (int i = 0; i < len; i++) h = 31 * h + buf[i];
    return h;
  }

  @Override
  public String toString() {
    return getText();
  }

  public boolean sameAs(String s) { return textEquals(s); }
  public boolean contentEquals(String s) { return textEquals(s); }

  public ByteTextBuffer appendNumber(long v) { return append(String.valueOf(v)); }
}
