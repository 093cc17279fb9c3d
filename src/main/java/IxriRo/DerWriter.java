package IxriRo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Vector;

/**
 * The DER builder of the element classes (also DerOutput, DerElementBuilder): elements are appended;
 * wrap(tag) turns everything written so far into the content of one element; start/end pairs
 * wrap what is written between them. Made from bytes, it reads them as a sequence of elements
 * (enterSequence, getCount, getElement).
 */
public class DerWriter {
  private ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final ArrayDeque<Object[]> open = new ArrayDeque<>();
  private byte[] source;
  private Vector<Element> elements;

  public DerWriter() {
  }

  public DerWriter(byte[] data) {
    this.source = data;
  }

  // ---- raw bytes
  public void write(byte[] b) {
    out.write(b, 0, b.length);
  }

  public void writeBytes(byte[] b) { write(b); }
  public void writeRaw(byte[] b) { write(b); }
  public void add(DerWriter child) { write(child.toByteArray()); }

  public byte[] toByteArray() {
    return out.toByteArray();
  }

  public byte[] toBytes() { return toByteArray(); }

  // ---- whole elements
  public void writeBytes(byte[] content, int tag) { write(DerEncoder.element(tag, content)); }
  public void addTagged(byte[] content, int tag) { writeBytes(content, tag); }
  public void writeTagged(byte[] content, int tag) { writeBytes(content, tag); }
  public void addOctetString(byte[] content) { writeBytes(content, 0x04); }
  public void addBoolean(boolean v, int tag) { writeBytes(new byte[] {(byte) (v ? 0xFF : 0)}, tag); }
  public void writeEmpty(int tag) { writeBytes(new byte[0], tag); }
  public void writeObjectId(String oid, int tag) { writeBytes(DerEncoder.oidContent(oid), tag); }
  public void writeInteger(int v) { writeBytes(java.math.BigInteger.valueOf(v).toByteArray(), 0x02); }
  /** An OBJECT IDENTIFIER given in dotted form (a GSS-API mechanism, an attribute type ...). */
  public void writeString(String oid) { writeObjectId(oid, 0x06); }
  public void writeUtf8String(String s) { writeBytes(s.getBytes(StandardCharsets.UTF_8), 0x0C); }

  // ---- wrapping
  /** Everything written so far becomes the content of one element with tag. */
  public void wrap(int tag) {
    byte[] content = out.toByteArray();
    out = new ByteArrayOutputStream();
    writeBytes(content, tag);
  }

  public void wrapWithTag(int tag) { wrap(tag); }
  public void wrapInTag(int tag) { wrap(tag); }
  public void writeTag(int tag) { wrap(tag); }
  public void wrapSequence() { wrap(0x30); }

  void start(int tag) {
    open.push(new Object[] {tag, out});
    out = new ByteArrayOutputStream();
  }

  void end() {
    Object[] o = open.pop();
    byte[] content = out.toByteArray();
    out = (ByteArrayOutputStream) o[1];
    writeBytes(content, (Integer) o[0]);
  }

  public void startSequence() { start(0x30); }
  public void endSequence() { end(); }
  /** A context-specific constructed element [n]. */
  public void startTagged(int n) { start(0xA0 | n); }
  public void endTagged() { end(); }

  // ---- reading
  /** Reads the outer SEQUENCE of the bytes given at construction into its elements. */
  public void enterSequence() throws ProtocolException {
    AnyElement seq = new AnyElement();
    seq.parse(source, 0);
    elements = AnyElement.readAll(seq.getData());
  }

  public int getCount() {
    return elements == null ? 0 : elements.size();
  }

  public Element getElement(int i) {
    return elements.get(i);
  }
}
