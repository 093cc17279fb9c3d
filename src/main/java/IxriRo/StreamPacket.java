package IxriRo;

/** A QUIC STREAM frame: stream id, offset, data and the FIN bit. */
class StreamPacket {
  public long streamId;
  public long offset;
  public int length;
  public byte[] data;
  private boolean finished;

  public StreamPacket(long streamId, long offset, int length, byte[] data, boolean fin) {
    this.streamId = streamId;
    this.offset = offset;
    this.length = length;
    this.data = data;
    this.finished = fin;
  }

  /** The OFF bit: frames at offset 0 carry no offset field. */
  public boolean hasOffset() {
    return offset != 0;
  }

  public boolean isFinished() {
    return finished;
  }

  public void setFinished(boolean fin) {
    finished = fin;
  }
}
