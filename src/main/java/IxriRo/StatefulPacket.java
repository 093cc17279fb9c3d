/*
 * Packet of type 7 whose payload is two ints, a session id and a second sequence, optionally
 * followed by raw extra bytes.
 */
package IxriRo;

class StatefulPacket extends PacketHeader
{
  private int sessionId = 0;
  private int sequence2 = 0;
  private byte[] extraData = null;

  public int getSessionId()
  {
    return this.sessionId;
  }

  public int getSequence2()
  {
    return this.sequence2;
  }

  public byte[] getExtraData()
  {
    return this.extraData;
  }

  @Override
  public byte[] toBytes()
  {
    WireBuffer buf = new WireBuffer();

    buf.writeInt(this.sessionId);
    buf.writeInt(this.sequence2);
    if (this.extraData != null) buf.writeRaw(this.extraData);

    // toBytes sets the type and payload on the header before the header serializes, so the call
    // has those side effects.
    setType(7);
    setPayload(buf.toByteArray());

    return super.toBytes();
  }

  @Override
  public void parse(byte[] packet)
  {
    super.parse(packet);
    WireBuffer buf = new WireBuffer(getPayload());

    this.sessionId = buf.readInt();
    this.sequence2 = buf.readInt();
    // Without trailing bytes, extraData keeps its previous value rather than being reset.
    if (buf.remaining() > 0)
    {
      this.extraData = buf.readRemaining();
    }
  }
}
