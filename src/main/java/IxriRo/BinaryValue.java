/*
 * Value object that adds a raw byte array to the text value, name and type kept by the base class;
 * the String accessors forward to the base class's text fields.
 */
package IxriRo;

public class BinaryValue extends BaseValue {

  protected byte[] data;

  public BinaryValue() {
    this("", "", "");
  }

  public BinaryValue(String value) {
    this(value, "", "");
  }

  public BinaryValue(String value, String name, String type) {
    super(value, name, type);
  }

  public BinaryValue(byte[] data, String name, String type) {
    super(name, name, type);
    this.data = data;
  }

  public String getValue() {
    return this.getValueText();
  }

  public void setValue(String value) {
    this.setValueText(value);
  }

  public String getName() {
    return this.getNameText();
  }

  public void setName(String name) {
    this.setNameText(name);
  }

  /**
   * Returns the stored array itself, not a copy.
   */
  public byte[] getBytes() {
    return data;
  }

  public void setBytes(byte[] b) {
    // Bytes are decoded only when ByteCodec reports them as encoded, then normalized in every case
    // before being stored.
    if (ByteCodec.isEncoded(b))
      b = ByteCodec.decode(8, b);
    data = ByteCodec.normalize(b);
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

}
