package IxriRo;

/**
 * A WireBuffer with indexed access: writes append at the end, reads advance the position from 0.
 */
public class AmqpBuffer extends WireBuffer {
  public AmqpBuffer() {
  }

  public AmqpBuffer(byte[] data) {
    super(data);
  }

  /** Reads count bytes of data from offset (copied). */
  public AmqpBuffer(byte[] data, int offset, int count) {
    super(ByteCodec.copyRange(data, offset, count));
  }

  public byte get(int index) {
    return byteAt(index);
  }

  public void set(int index, byte b) {
    getBuffer()[index] = b;
  }

  /** Moves the read position back to the start. */
  public void rewind() {
    setPosition(0);
  }

  /** Empties the buffer. */
  public void clear() {
    reset();
  }
}
