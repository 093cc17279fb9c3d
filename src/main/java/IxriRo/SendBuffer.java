package IxriRo;

import java.io.ByteArrayOutputStream;

/** The bytes a QUIC stream has been given to send but has not yet cut into frames. */
class SendBuffer {
  private byte[] data = new byte[0];

  public void write(byte[] arr, int off, int len) {
    ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + len);
    out.write(data, 0, data.length);
    out.write(arr, off, len);
    data = out.toByteArray();
  }

  public int length() {
    return data.length;
  }

  /** Takes up to size bytes from the front. */
  public byte[] read(int size) {
    int n = Math.max(0, Math.min(size, data.length));
    byte[] head = ByteCodec.copyOfRange(data, 0, n);
    data = ByteCodec.copyOfRange(data, n, data.length);
    return head;
  }
}
