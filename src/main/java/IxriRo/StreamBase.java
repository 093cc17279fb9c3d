package IxriRo;

/**
 * The base of data packets whose body is processed in chunks (SymEncryptedDataPacket). Packets of
 * this kind are read whole (PgpPacketFactory streams only StreamedPacket subclasses), so the
 * source is the body in memory and chunks written go to getOutput().
 */
public abstract class StreamBase extends BasePacket {
  protected byte[] buffer = new byte[131072 + 64];
  protected int bufferOffset;
  protected int bufferLength;
  private final ByteTextBuffer output = new ByteTextBuffer();
  private int sourcePos;

  public int getFlags() {
    return 0;
  }

  protected boolean isInputStream() {
    return false;
  }

  protected boolean isOutputStream() {
    return false;
  }

  public byte[] getData() {
    return getBody();
  }

  public int getDataLength() {
    return getBodyLength();
  }

  /** Up to n bytes of the body not read yet; -1 at its end. */
  protected int readFromSource(byte[] dest, int n) {
    byte[] body = getBody();
    int k = Math.min(n, body.length - sourcePos);
    if (k <= 0) return -1;
    System.arraycopy(body, sourcePos, dest, 0, k);
    sourcePos += k;
    return k;
  }

  protected boolean hasMoreData() {
    return sourcePos < getBodyLength();
  }

  protected long getInputLength() {
    return getBodyLength() - sourcePos;
  }

  protected void writeChunk(byte[] data, int length) {
    output.append(data, length);
  }

  /** What was written by chunks. */
  public byte[] getOutput() {
    return output.getBytes();
  }

  /** The header bytes stored ahead of the data (none by default). */
  protected void loadHeader(ByteArrayBuilder out, int length) {
  }

  protected abstract void fillBuffer() throws DataException;

  protected abstract void flushBuffer() throws DataException;

  protected abstract void flushFinal() throws DataException;

  protected abstract void writeHeader(ByteBuilder output) throws DataException;

  protected abstract void resetHeader() throws DataException;
}
