package IxriRo;

/**
 * When disabled, read consumes no bytes and write emits no fields.
 */
class SessionKeyInfo
{
  public boolean enabled = true;
  /**
   * 604800 seconds is seven days.
   */
  public int lifetimeSeconds = 604800;
  public int sequenceNumber = 0;
  public byte[] identifier = Constants.DEFAULT_BYTES;
  public byte[] data = Constants.DEFAULT_BYTES;
  public EntryList entries = new EntryList();
  
  public SessionKeyInfo(boolean enabled)
  {
    this.enabled = enabled;
    sequenceNumber = ByteCodec.toInt(AeadCipher.generateBytes(4), 0, 4);
  }
  
  public void setCounter(int value)
  {
    entries.getOrCreate(42, true).setInt(value);
  }
  
  /**
   * The offset is a one-element array so the caller's position can be advanced in place.
   */
  public void read(byte[] buffer, int[] offset)
  {
    WireBuffer reader = new WireBuffer(buffer, offset[0], buffer.length - offset[0]);
    if (enabled)
    {
      lifetimeSeconds = reader.readInt();
      sequenceNumber = reader.readInt();
      byte idLength = reader.readByte();
      // A length of zero leaves the current identifier as it is.
      if (idLength > 0) {
        identifier = reader.readBytes(idLength);
      }
      data = reader.readBytes(reader.readShort());
      entries.read(reader);
    }
    // advance the caller's offset past the consumed bytes
    offset[0] += reader.getPosition();
  }
  
  /**
   * Fields are written in exactly the order read expects: lifetime, sequence, id length and id,
   * data length as a short and data, then the entries.
   */
  public byte[] write()
  {
    WireBuffer writer = new WireBuffer();
    if (enabled)
    {
      writer.writeInt(lifetimeSeconds);
      writer.writeInt(sequenceNumber);
      writer.writeByte(identifier.length);
      if (identifier.length > 0) {
        writer.writeBytes(identifier);
      }
      writer.writeShort(data.length);
      writer.writeBytes(data);
      writer.writeBytes(entries.toBytes());
    }
    return writer.toByteArray();
  }
}
