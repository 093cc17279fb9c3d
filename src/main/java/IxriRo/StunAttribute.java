package IxriRo;

/** One STUN attribute: a 16-bit type and its value bytes. */
public class StunAttribute implements Cloneable {
  private int type;
  private byte[] value;

  public StunAttribute() {
    this(0, null);
  }

  public StunAttribute(int type, byte[] value) {
    this.type = type;
    this.value = value == null ? Constants.EMPTY_BYTES : value;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public byte[] getValue() {
    return value;
  }

  public void setValue(byte[] value) {
    this.value = value == null ? Constants.EMPTY_BYTES : value;
  }

  /** The unpadded length of the value. */
  public int getLength() {
    return value.length;
  }

  @Override
  public StunAttribute clone() {
    return new StunAttribute(type, value.clone());
  }
}
