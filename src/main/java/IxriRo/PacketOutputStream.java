package IxriRo;

/** Where a streamed packet writes to. */
public interface PacketOutputStream {
  void write(byte[] data, int len) throws ProtocolException;

  void flushBuffer() throws ProtocolException;

  void finish(boolean sendHeader) throws ProtocolException;
}
