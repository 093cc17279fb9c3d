package IxriRo;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * A DER writer: primitive elements are appended as written; begin.../end... wrap what is written
 * between them into one constructed element (SEQUENCE by default).
 */
public class DerEncoder {
  private final DerWriter out = new DerWriter();

  /** Tag, DER length and content. */
  public static byte[] element(int tag, byte[] content) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.write(tag);
    int n = content.length;
    if (n < 0x80) {
      b.write(n);
    } else {
      int bytes = n > 0xFFFFFF ? 4 : n > 0xFFFF ? 3 : n > 0xFF ? 2 : 1;
      b.write(0x80 | bytes);
      for (int i = bytes - 1; i >= 0; i--) b.write(n >>> (8 * i));
    }
    b.write(content, 0, n);
    return b.toByteArray();
  }

  /** The content bytes of a dotted OBJECT IDENTIFIER. */
  public static byte[] oidContent(String oid) {
    String[] p = oid.split("\\.");
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    BigInteger first = new BigInteger(p[0]).multiply(BigInteger.valueOf(40)).add(new BigInteger(p[1]));
    for (int i = 1; i < p.length; i++) {
      BigInteger v = i == 1 ? first : new BigInteger(p[i]);
      int groups = Math.max(1, (v.bitLength() + 6) / 7);
      for (int g = groups - 1; g >= 0; g--)
        b.write(v.shiftRight(7 * g).intValue() & 0x7F | (g > 0 ? 0x80 : 0));
    }
    return b.toByteArray();
  }

  public void write(int tag, byte[] content) {
    out.writeBytes(content, tag);
  }

  public void beginConstructed(int tag) {
    out.start(tag);
  }

  public void endConstructed() {
    out.end();
  }

  public void begin() { beginConstructed(0x30); }
  public void end() { endConstructed(); }
  public void beginSequence() { beginConstructed(0x30); }
  public void endSequence() { endConstructed(); }

  public void writeOid(String oid) { write(0x06, oidContent(oid)); }
  public void writeNull() { write(0x05, new byte[0]); }
  public void writeInteger(BigInteger v) { write(0x02, v.toByteArray()); }
  public void writeInteger(int v) { writeInteger(BigInteger.valueOf(v)); }
  public void writeOctetString(byte[] b) { write(0x04, b); }
  public void writeBytes(byte[] b) { writeOctetString(b); }
  /** The last field of a structure, as an OCTET STRING. */
  public void writeTrailingBytes(byte[] b) { writeOctetString(b); }
  public void writeString(String s) { write(0x0C, s.getBytes(StandardCharsets.UTF_8)); }
  /** An element of the given tag whose content is b as it stands. */
  public void writeTagged(int tag, byte[] b) { write(tag, b); }
  /** A whole element (tag and length included) as it stands. */
  public void writeEncoded(byte[] b) { out.write(b); }

  public byte[] toByteArray() {
    return out.toByteArray();
  }
}
