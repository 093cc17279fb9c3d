package IxriRo;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * An ASN.1 BER/DER element: parse() reads the header at an index (tag, definite or indefinite
 * length), hands the content to the subclass's decode hook and returns the index after the
 * element; encode() writes it. The data must hold the whole element. The element files name the
 * same members in several ways, all answered here: expected tag = tag = typeTag = tagNumber =
 * sequenceTag; done = valid = decoded = parsed = present; length = contentLength; the decode hook
 * decode = decodeContent = parseContents = parsePublicKey (or decodeObjectId for a primitive),
 * finishDecode = finishParse = decodeRemaining; the encoder encode = encodeTo = applyTo =
 * writeContents over DerElementBuilder = DerOutput = DerWriter.
 */
public abstract class Element implements Encodable {
  protected int tag, typeTag, tagNumber, sequenceTag;
  protected int actualTag;
  public boolean done, valid, decoded, parsed, present;
  protected int length, contentLength, headerLength;
  protected byte[] contents = new byte[0];
  protected boolean indefinite;
  protected boolean strict = true;
  protected boolean required = true;

  protected int expectedTag() {
    // A subclass sets one of these; tag may also hold a base class's default (ElementSequence's).
    return tagNumber != 0 ? tagNumber : typeTag != 0 ? typeTag : sequenceTag != 0 ? sequenceTag : tag;
  }

  protected void setDone(boolean d) {
    done = valid = decoded = parsed = present = d;
  }

  public void setRequired(boolean required) {
    this.required = required;
  }

  /** Reads the element at index; returns the index after it. */
  public int parse(byte[] buf, int index) throws ProtocolException {
    int start = index;
    if (index >= buf.length) throw new ProtocolException(446, "Error decoding: unexpected end of data.");
    int t = buf[index++] & 0xFF;
    int expected = expectedTag();
    if (expected != 0 && t != expected)
      throw new ProtocolException(446, "Error decoding: tag " + t + " where " + expected + " was expected.");
    actualTag = t;
    if (expected == 0) tag = t; // an element of any tag takes the one read
    if (index >= buf.length) throw new ProtocolException(446, "Error decoding: unexpected end of data.");
    int l = buf[index++] & 0xFF;
    indefinite = l == 0x80;
    if (indefinite) {
      l = 0;
    } else if (l > 0x80) {
      int n = l & 0x7F;
      if (n > 4 || index + n > buf.length) throw new ProtocolException(446, "Error decoding: bad length.");
      l = 0;
      for (int i = 0; i < n; i++) l = (l << 8) | (buf[index++] & 0xFF);
    }
    if (l < 0 || index + l > buf.length) throw new ProtocolException(446, "Error decoding: length exceeds the data.");
    headerLength = index - start;
    length = contentLength = l;
    contents = indefinite ? new byte[0] : Arrays.copyOfRange(buf, index, index + l);
    setDone(false);
    if (!indefinite && l == 0 && (t & 0x20) != 0) {
      setDone(true);
      return index;
    }
    int end = decode(buf, index);
    setDone(true);
    return end;
  }

  // ---- decode hooks: a subclass overrides one
  protected int decode(byte[] buf, int offset) throws ProtocolException {
    return decodeContent(buf, offset);
  }

  protected int decodeContent(byte[] buf, int offset) throws ProtocolException {
    return parseContents(buf, offset);
  }

  protected int parseContents(byte[] buf, int offset) throws ProtocolException {
    return parsePublicKey(buf, offset);
  }

  protected int parsePublicKey(byte[] buf, int offset) throws ProtocolException {
    if (indefinite) throw new ProtocolException(446, "Error decoding: indefinite length of an unknown element.");
    decodeObjectId();
    return offset + length;
  }

  /** Reads a primitive element's contents (an OBJECT IDENTIFIER's, in ObjectIdDecoder). */
  protected void decodeObjectId() throws ProtocolException {
  }

  /** Ends a constructed element after its last child (the end-of-contents octets if indefinite). */
  protected int finishDecode(byte[] buf, int index) throws ProtocolException {
    if (indefinite) {
      if (index + 1 >= buf.length || buf[index] != 0 || buf[index + 1] != 0)
        throw new ProtocolException(446, "Error decoding: missing end of contents.");
      index += 2;
    }
    setDone(true);
    return index;
  }

  protected int finishParse(byte[] buf, int index) throws ProtocolException { return finishDecode(buf, index); }
  protected int decodeRemaining(byte[] buf, int index) throws ProtocolException { return finishDecode(buf, index); }

  /** Lets go of the parse state of a finished element (lengths are kept). */
  public void reset() {
  }

  protected static int byteAt(byte[] buf, int index) {
    return buf[index] & 0xFF;
  }

  protected void validate() throws ProtocolException {
  }

  protected void validateChildren() throws ProtocolException {
  }

  // ---- the element as read
  public int getTag() {
    return actualTag != 0 ? actualTag : expectedTag();
  }

  public byte[] getData() {
    return contents;
  }

  public int getInt() {
    return contents.length == 0 ? 0 : new BigInteger(contents).intValue();
  }

  // ---- encoders: a subclass overrides one
  public void encode(DerElementBuilder e) throws ProtocolException {
    encodeTo(e);
  }

  @Override
  public void encodeTo(DerElementBuilder e) throws ProtocolException {
    applyTo(e);
  }

  public void applyTo(DerOutput e) throws ProtocolException {
    writeContents(e);
  }

  public void writeContents(DerWriter w) throws ProtocolException {
    encode(w);
  }

  /** By default the element as read: its tag and contents. */
  public void encode(DerWriter w) throws ProtocolException {
    w.write(DerEncoder.element(getTag(), contents));
  }
}
