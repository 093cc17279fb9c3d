package IxriRo;

/** One header name and value of an HTTP/2 or HTTP/3 header list. */
class HeaderField {
  private final String name;
  private final String value;

  public HeaderField(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  /** The size of an entry in a header table: name and value bytes plus 32. */
  public int getSize() {
    return ByteCodec.toBytes(name).length + ByteCodec.toBytes(value).length + 32;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof HeaderField && name.equals(((HeaderField) o).name) && value.equals(((HeaderField) o).value);
  }

  @Override
  public int hashCode() {
    return name.hashCode() * 31 + value.hashCode();
  }

  @Override
  public String toString() {
    return name + ": " + value;
  }
}
