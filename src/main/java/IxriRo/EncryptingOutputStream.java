package IxriRo;

import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

/**
 * Encrypts a stream with the traditional PKWARE key stream (KeyStreamState), the counterpart of
 * DecryptingInputStream: a 12-byte encrypted header (11 random bytes, then the check byte, 0 when
 * no check values are given) before the data.
 */
class EncryptingOutputStream extends OutputStream {
  private final OutputStream target;
  private final KeyStreamState keyStream;

  private boolean headerPending = true;

  public EncryptingOutputStream(OutputStream target, byte[] password) {
    this.target = target;
    this.keyStream = new KeyStreamState(password);
  }

  /** The header goes out before the first byte (or at close, for empty data). */
  private void writeHeader() throws IOException {
    if (headerPending) {
      headerPending = false;
      byte[] header = new byte[12];
      new SecureRandom().nextBytes(header);
      header[11] = 0;
      for (byte b : header) {
        encrypt(b);
      }
    }
  }

  @Override
  public void write(int b) throws IOException {
    writeHeader();
    encrypt(b);
  }

  private void encrypt(int b) throws IOException {
    int plain = b & 0xFF;
    target.write(plain ^ keyStream.nextKeyByte());
    keyStream.update((byte) plain);
  }

  @Override
  public void flush() throws IOException {
    target.flush();
  }

  @Override
  public void close() throws IOException {
    writeHeader();
    target.close();
  }
}
