package IxriRo;

/**
 * An AMQP 1.0 composite (a described list: performative, source, target, SASL frame): field i is
 * child i, the descriptor is the composite's code. The frame classes reach the same operations
 * under their own names.
 */
public class AmqpComposite extends AmqpValue {

  // ---- fields
  public AmqpValue getField(int index) { return getChild(index); }
  public AmqpValue getElement(int index) { return getChild(index); }
  public void setField(AmqpValue value, int index) { setChild(value, index); }
  public void addValue(AmqpValue value, int index) { setChild(value, index); }

  // ---- descriptor and format code
  public AmqpValue createStructure(long code) { return ofUlong(code); }
  public AmqpValue encodeLong(long code) { return ofUlong(code); }
  public void setStructure(AmqpValue descriptor) { setDescriptor(descriptor); }
  public void setIdentifier(AmqpValue descriptor) { setDescriptor(descriptor); }
  public void setTag(int type) { setType(type); }
  public void setFlags(int type) { setType(type); }
  public void setCapacity(int type) { setType(type); }
  public Long getTypeId() { return Long.valueOf(descriptorCode()); }
  public long getId() { return descriptorCode(); }

  // ---- field values
  public AmqpValue fromString(String s) { return ofString(s); }
  public AmqpValue encodeString(String s) { return ofString(s); }
  public AmqpValue fromLong(long n) { return ofUint(n); }
  public AmqpValue toValue(long n) { return ofUint(n); }
  public AmqpValue encodeNumber(long n) { return ofUint(n); }
  public AmqpValue fromInt(int n) { return ofUshort(n); }

  /** The number a field holds, or def when it is absent or null. */
  public long toLong(AmqpValue node, long def) {
    if (node == null || node.isNull()) return def;
    if (node.isUint()) return node.asUint();
    if (node.isUlong()) return node.asUlong();
    if (node.isUshort()) return node.asUshort();
    if (node.isUbyte()) return node.asUbyte();
    if (node.isInt()) return node.asInt();
    if (node.isShort()) return node.asShort();
    if (node.isByte()) return node.asByte();
    return node.asLong();
  }

  public int toInt(AmqpValue node, int def) { return (int) toLong(node, def); }
  public String[] toStringArray(AmqpValue node) { return symbolArrayOr(node); }

  // ---- wire form
  public byte[] toBytes() { return encode(); }

  /** Decodes one composite from the reader's position and moves the position past it. */
  public void read(WireBuffer r) {
    AmqpByteBuffer b = new AmqpByteBuffer(r.getBytes(r.position(), r.remaining()));
    decode(b);
    r.setPosition(r.position() + b.position());
  }
}
