/*
 * HTTP/3 frame of type 13 whose payload is one variable-length integer push ID; writePayload
 * encodes the field into the payload and readPayload decodes it back.
 */
package IxriRo;

class MaxPushIdFrame extends Http3Frame {

  /**
   * Stays -1 until set or read.
   */
  private long pushId = -1;

  public MaxPushIdFrame() {
    this.type = 13;
  }

  public void setPushId(long id) {
    pushId = id;
  }

  @Override
  protected void writePayload() {
    VarIntCodec codec = new VarIntCodec();
    codec.putVarInt(pushId);
    this.setPayload(codec.toBytes());
  }

  @Override
  protected void readPayload() {
    VarIntCodec codec = new VarIntCodec(payload);
    pushId = codec.readVarInt();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[Http3.MaxPushId] Length(" + payload.length + ")");
    sb.append(", PushId(" + pushId + ")");
    return sb.toString();
  }
}
