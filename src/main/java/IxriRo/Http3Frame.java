package IxriRo;

/** An HTTP/3 frame (RFC 9114, section 7.1): type and length as variable-length integers, then the payload. */
abstract class Http3Frame {
  protected long type;
  protected byte[] payload = new byte[0];

  protected abstract void writePayload();

  protected abstract void readPayload();

  public long getType() {
    return type;
  }

  public void setPayload(byte[] payload) {
    this.payload = payload;
  }

  public byte[] toBytes() {
    writePayload();
    VarIntCodec out = new VarIntCodec();
    out.putVarInt(type);
    out.putVarInt(payload.length);
    out.write(payload);
    return out.toBytes();
  }

  /** Reads a whole frame of this frame's type. */
  public void parse(byte[] frame) {
    VarIntCodec in = new VarIntCodec(frame);
    long t = in.readVarInt();
    if (t != type) throw new ProtocolException(0x105, "HTTP/3 frame of type " + t + " where " + type + " was expected.");
    long length = in.readVarInt();
    if (length > in.remaining()) throw new ProtocolException(0x106, "HTTP/3 frame length " + length + " exceeds the data.");
    payload = in.readBytes((int) length);
    readPayload();
  }
}
