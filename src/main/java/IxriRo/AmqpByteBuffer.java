package IxriRo;

/** The buffer that AmqpValue encodes into and decodes from: writes append, reads advance from 0. */
public class AmqpByteBuffer extends AmqpBuffer {
  public AmqpByteBuffer() {
  }

  /** Reads the given bytes. */
  public AmqpByteBuffer(byte[] data) {
    super(data);
  }
}
