package IxriRo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Where a component writes the bytes it produces. The base keeps them in memory; subclasses
 * (MemoryByteSink ...) store them elsewhere. A write failure handed to onError is kept and
 * can be read with getLastError.
 */
public class ByteSink {
  private final ByteArrayOutputStream data = new ByteArrayOutputStream();
  private Exception lastError;

  public void write(byte[] buffer, int offset, int length) throws IOException {
    data.write(buffer, offset, length);
  }

  public void write(byte[] buffer) throws IOException {
    write(buffer, 0, buffer.length);
  }

  public int size() throws IOException {
    return data.size();
  }

  public byte[] toByteArray() throws IOException {
    return data.toByteArray();
  }

  public void reset() throws IOException {
    data.reset();
  }

  protected void onError(Exception ex) {
    lastError = ex;
  }

  public Exception getLastError() {
    return lastError;
  }
}
