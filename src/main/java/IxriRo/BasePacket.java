package IxriRo;

import java.nio.charset.StandardCharsets;

/**
 * An OpenPGP packet (RFC 4880, RFC 9580): its tag, header format and body. A body read from data
 * is parsed into the subclass's fields on first use (parseBody / readFields, through the read
 * helpers); a changed packet writes its body again from its fields (writeBody / writeFields).
 */
public class BasePacket {
  private int tag;
  private boolean newFormat;
  private byte[] body = new byte[0];
  private boolean parsed = true;
  private boolean modified;
  private int readPos;

  protected final ByteTextBuffer description = new ByteTextBuffer();

  // ---- tag and format
  public int getTag() { return tag; }
  public void setTag(int tag) { this.tag = tag; }
  public boolean isNewFormat() { return newFormat; }
  public void setNewFormat(boolean newFormat) { this.newFormat = newFormat; }

  /** Streamed packets (StreamedPacket) read their body from a source as it is used. */
  public boolean isStreamed() {
    return this instanceof StreamedPacket;
  }

  // ---- body
  public void setBody(byte[] data, int length) {
    body = java.util.Arrays.copyOf(data, length);
    parsed = false;
    modified = false;
  }

  /** The body: as read, or written again from the fields after a change. */
  public byte[] getBody() {
    if (modified) {
      ByteTextBuffer out = new ByteTextBuffer();
      writeBody(out);
      body = out.getBytes();
      modified = false;
    }
    return body;
  }

  public int getBodyLength() {
    return getBody().length;
  }

  /** The fields that precede a streamed body (writeFields' output). */
  public byte[] getHeaderBytes() {
    ByteTextBuffer out = new ByteTextBuffer();
    writeFields(out);
    return out.getBytes();
  }

  public int getHeaderLength() {
    return getHeaderBytes().length;
  }

  protected void ensureParsed() {
    if (!parsed) {
      parsed = true;
      readPos = 0;
      parseBody();
    }
  }

  protected void markModified() {
    ensureParsed();
    modified = true;
  }

  /** Reads the fields from the body; the default reads readFields'. */
  protected void parseBody() {
    readFields();
  }

  protected void readFields() {
  }

  /** Writes the fields as the body; the default writes writeFields', or the body as read. */
  protected void writeBody(ByteTextBuffer out) {
    writeFields(out);
  }

  protected void writeFields(ByteTextBuffer out) {
    out.append(body);
  }

  // ---- reading the body
  private void need(int n) {
    if (n < 0 || readPos + n > body.length) throw new ProtocolException(105, CipherUtil.getErrorMessage(105));
  }

  /** A big-endian number of n bytes. */
  protected int readValue(int n) {
    need(n);
    int v = ByteCodec.toInt(body, readPos, n);
    readPos += n;
    return v;
  }

  /** A 4-byte time or count, unsigned. */
  protected long readLong() {
    return readValue(4) & 0xFFFFFFFFL;
  }

  /** n bytes (-1: the rest of the body) appended to out. */
  protected void readBytes(ByteTextBuffer out, int n) {
    if (n < 0) n = body.length - readPos;
    need(n);
    out.append(body, readPos, n);
    readPos += n;
  }

  protected void readS2K(S2KSpec s2k) {
    s2k.type = readValue(1);
    if (s2k.type == 4) { // Argon2 (RFC 9580): salt, passes, parallelism, memory exponent
      ByteTextBuffer salt = new ByteTextBuffer();
      readBytes(salt, 16);
      s2k.salt = salt.getBytes();
      s2k.count = readValue(3);
      return;
    }
    s2k.hashAlgorithm = readValue(1);
    if (s2k.type == 1 || s2k.type == 3) {
      ByteTextBuffer salt = new ByteTextBuffer();
      readBytes(salt, 8);
      s2k.salt = salt.getBytes();
    }
    if (s2k.type == 3) s2k.count = readValue(1);
  }

  // ---- writing the body
  protected void writeValue(ByteTextBuffer out, int value, int n) {
    CipherUtil.writeFixedLength(out, value, n);
  }

  protected void writeLong(ByteTextBuffer out, long value) {
    writeValue(out, (int) value, 4);
  }

  protected void writeString(ByteTextBuffer out, String s) {
    out.append(s.getBytes(StandardCharsets.UTF_8));
  }

  protected void writeS2K(ByteTextBuffer out, S2KSpec s2k) {
    writeValue(out, s2k.type, 1);
    if (s2k.type == 4) {
      out.append(s2k.salt);
      writeValue(out, s2k.count, 3);
      return;
    }
    writeValue(out, s2k.hashAlgorithm, 1);
    if (s2k.type == 1 || s2k.type == 3) out.append(s2k.salt);
    if (s2k.type == 3) writeValue(out, s2k.count, 1);
  }

  // ---- lengths (RFC 4880 4.2)
  /**
   * With lengthOfLength, how many length bytes follow header[0]; else the body length they give
   * (-1: old format, indeterminate; new format partial lengths give their chunk size).
   */
  public static long parseLength(byte[] header, boolean newFormat, boolean lengthOfLength) {
    int h = header[0] & 0xFF;
    if (!newFormat) {
      int type = h & 3;
      int n = type == 0 ? 1 : type == 1 ? 2 : type == 2 ? 4 : 0;
      if (lengthOfLength) return n;
      if (type == 3) return -1;
      return ByteCodec.toLong(header, 1, n);
    }
    if (h < 192) return lengthOfLength ? 0 : h;
    if (h < 224) return lengthOfLength ? 1 : ((h - 192) << 8) + (header[1] & 0xFF) + 192;
    if (h < 255) return lengthOfLength ? 0 : 1L << (h & 0x1F);
    if (lengthOfLength) return 4;
    return ByteCodec.toLong(header, 1, 4);
  }

  public static long readLength(byte[] header, boolean newFormat, boolean lengthOfLength) {
    return parseLength(header, newFormat, lengthOfLength);
  }

  /** A new-format partial body length (224 to 254). */
  public static boolean isPartialLength(byte b) {
    int h = b & 0xFF;
    return h >= 224 && h < 255;
  }

  /** The last chunk of a new-format body: not a partial length. */
  public static boolean isFinalChunk(byte b) {
    return !isPartialLength(b);
  }

  /**
   * A new-format length: with partial, the largest power of two up to len as a partial length
   * (len must be at least 512 for the first chunk); else 1, 2 or 5 bytes.
   */
  public static void writeLength(ByteTextBuffer out, int len, boolean partial) {
    if (partial) {
      int p = 31 - Integer.numberOfLeadingZeros(Math.max(1, Math.min(len, 1 << 30)));
      out.append((byte) (224 + p));
    } else if (len < 192) {
      out.append((byte) len);
    } else if (len < 8384) {
      out.append((byte) (((len - 192) >> 8) + 192));
      out.append((byte) (len - 192));
    } else {
      out.append((byte) 255);
      CipherUtil.writeFixedLength(out, len, 4);
    }
  }

  @Override
  public String toString() {
    description.setText("Packet tag " + tag + (newFormat ? " (new format)" : "") + ", body length " + getBodyLength());
    return description.getText();
  }
}
