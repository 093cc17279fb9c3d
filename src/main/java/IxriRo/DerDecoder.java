package IxriRo;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

/**
 * A DER reader over a byte array. Constructed elements are entered (begin...) and left (end...);
 * inside one, hasMore tells whether elements remain. Tags are read as their first byte
 * (0x30 SEQUENCE, 0xa0 context [0] constructed ...); lengths in short and long form.
 */
public class DerDecoder {
  private final byte[] data;
  private int pos;
  private int limit;
  private final ArrayDeque<Integer> ends = new ArrayDeque<>();

  public DerDecoder(byte[] data) {
    this(data, 0, data.length);
  }

  public DerDecoder(byte[] data, int offset, int length) {
    this.data = data;
    this.pos = offset;
    this.limit = offset + length;
  }

  public int getPosition() {
    return pos;
  }

  /** The tag of the next element, or -1 at the end of the current element. */
  public int peekTag() {
    return pos < limit ? data[pos] & 0xFF : -1;
  }

  /** The tag of the next element; the element itself is not consumed. */
  public int readTag() {
    return peekTag();
  }

  public boolean hasMore() {
    return pos < limit;
  }

  public boolean hasExtra() {
    return hasMore();
  }

  // header of the next element: returns {tag, contentStart, contentLength}
  private int[] header() {
    if (pos >= limit) throw new ProtocolException(-1, "Unexpected end of DER data.");
    int p = pos;
    int tag = data[p++] & 0xFF;
    if ((tag & 0x1F) == 0x1F) { // high tag number form: skip its continuation bytes
      while ((data[p++] & 0x80) != 0) { }
    }
    int len = data[p++] & 0xFF;
    if (len == 0x80) throw new ProtocolException(-1, "Indefinite DER length is not supported.");
    if (len > 0x80) {
      int n = len & 0x7F;
      if (n > 4) throw new ProtocolException(-1, "DER length too large.");
      len = ByteCodec.toInt(data, p, n);
      p += n;
    }
    if (len < 0 || p + len > limit) throw new ProtocolException(-1, "DER length exceeds the data.");
    return new int[] {tag, p, len};
  }

  private byte[] content(int expectedTag) {
    int[] h = header();
    if (expectedTag >= 0 && h[0] != expectedTag)
      throw new ProtocolException(-1, "Unexpected DER tag " + h[0] + ", expected " + expectedTag + ".");
    pos = h[1] + h[2];
    return ByteCodec.copyRange(data, h[1], h[2]);
  }

  // ---- constructed elements ----
  /** Enters the next constructed element, which must carry tag (any tag when tag is -1). */
  public void beginConstructed(int tag) {
    int[] h = header();
    if (tag >= 0 && h[0] != tag)
      throw new ProtocolException(-1, "Unexpected DER tag " + h[0] + ", expected " + tag + ".");
    ends.push(limit);
    ends.push(h[1] + h[2]);
    pos = h[1];
    limit = h[1] + h[2];
  }

  /** Leaves the current constructed element, skipping what was not read. */
  public void endConstructed() {
    pos = ends.pop();
    limit = ends.pop();
  }

  public void beginSequence() { beginConstructed(0x30); }
  public void endSequence() { endConstructed(); }
  public void begin() { beginConstructed(-1); }
  public void end() { endConstructed(); }
  public void beginTagged(int tag) { beginConstructed(tag); }
  public void endTagged() { endConstructed(); }
  public void enter(int tag) { beginConstructed(tag); }
  public void exit() { endConstructed(); }
  public void enterSequence(int tag) { beginConstructed(tag); }
  public void exitSequence() { endConstructed(); }

  // ---- primitive elements ----
  /** The content bytes of the next element, whatever its tag. */
  public byte[] readBytes() {
    return content(-1);
  }

  public byte[] readOctets() {
    return content(-1);
  }

  public byte[] readOctetString() {
    return content(0x04);
  }

  /** The whole next element, tag and length included. */
  public byte[] readEncoded() {
    int start = pos;
    int[] h = header();
    pos = h[1] + h[2];
    return ByteCodec.copyRange(data, start, pos - start);
  }

  /** The unread rest of the current element, as raw bytes. */
  public byte[] readRemaining() {
    byte[] out = ByteCodec.copyRange(data, pos, limit - pos);
    pos = limit;
    return out;
  }

  public void readNull() {
    content(0x05);
  }

  public int readInteger() {
    return readBigInteger().intValue();
  }

  public BigInteger readBigInteger() {
    return new BigInteger(content(0x02));
  }

  /** An OBJECT IDENTIFIER in dotted form. */
  public String readOid() {
    return oidToString(content(0x06));
  }

  /** The text of the next string element (UTF8String, PrintableString, IA5String ...). */
  public String readString() {
    return new String(content(-1), StandardCharsets.UTF_8);
  }

  /** A GeneralizedTime as its text (YYYYMMDDHHMMSSZ). */
  public String readGeneralizedTime() {
    return new String(content(0x18), StandardCharsets.US_ASCII);
  }

  /** The dotted form of the content bytes of an OBJECT IDENTIFIER. */
  public static String oidToString(byte[] b) {
    StringBuilder sb = new StringBuilder();
    BigInteger v = BigInteger.ZERO;
    boolean first = true;
    for (byte x : b) {
      v = v.shiftLeft(7).or(BigInteger.valueOf(x & 0x7F));
      if ((x & 0x80) == 0) {
        if (first) {
          int f = v.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : v.intValue() / 40;
          sb.append(f).append('.').append(v.subtract(BigInteger.valueOf(40L * f)));
          first = false;
        } else {
          sb.append('.').append(v);
        }
        v = BigInteger.ZERO;
      }
    }
    return sb.toString();
  }
}
