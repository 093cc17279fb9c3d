package IxriRo;

/** QUIC variable-length integers (RFC 9000, section 16): 1, 2, 4 or 8 bytes, the length in the top two bits. */
class VarIntCodec {
  private final WireBuffer buffer;

  public VarIntCodec() {
    buffer = new WireBuffer();
  }

  /** Reads from the given bytes. */
  public VarIntCodec(byte[] data) {
    buffer = new WireBuffer(data);
  }

  public void putVarInt(long value) {
    if (value < 0 || value > 0x3FFFFFFFFFFFFFFFL) throw new ProtocolException(7, "Value out of range for a variable-length integer: " + value);
    int len = value < 0x40 ? 1 : value < 0x4000 ? 2 : value < 0x40000000L ? 4 : 8;
    int prefix = len == 1 ? 0 : len == 2 ? 0x40 : len == 4 ? 0x80 : 0xC0;
    for (int i = len - 1; i >= 0; i--) {
      int b = (int) (value >>> (8 * i)) & 0xFF;
      buffer.writeByte((byte) (i == len - 1 ? b | prefix : b));
    }
  }

  public long readVarInt() {
    int first = buffer.readUnsignedByte();
    int len = 1 << (first >> 6);
    long value = first & 0x3F;
    for (int i = 1; i < len; i++) value = (value << 8) | buffer.readUnsignedByte();
    return value;
  }

  public int remaining() {
    return buffer.remaining();
  }

  public byte[] readBytes(int count) {
    return buffer.readBytes(count);
  }

  public void write(byte[] data) {
    buffer.writeRaw(data);
  }

  public byte[] toBytes() {
    return buffer.toByteArray();
  }
}
