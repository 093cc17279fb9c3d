package IxriRo;

/** Where a streamed packet reads from. */
public interface PacketInputStream {
  default boolean canRead() {
    return true;
  }

  /** The next byte, or -1 at the end. */
  int read() throws ProtocolException;

  /** Up to len bytes into dest; the count read, or -1 at the end. */
  int readInto(byte[] dest, int len) throws ProtocolException;

  default int read(byte[] dest, int len) throws ProtocolException {
    return readInto(dest, len);
  }
}
