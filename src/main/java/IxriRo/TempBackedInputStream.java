package IxriRo;

import java.io.IOException;
import java.io.InputStream;

/***
 * An InputStream that reads its data from a TempBackedStream.
 * 
 */
class TempBackedInputStream extends InputStream {

  /*** The underlying stream */
  private TempBackedStream source = null;

  /***
   * Constructor for TempBackedInputStream
   * 
   * @param aSource The stream to read from.
   */
  TempBackedInputStream(TempBackedStream aSource) {
    source = aSource;
  }

  /***
   * Reads data from the input stream into a byte.
   * 
   * @return The byte read from the input stream.
   * @throws IOException
   */
  @Override
  public int read() throws IOException {
    // No buffering here; every call goes straight to source.readByte().
    return source.readByte();
  }

  /***
   * Reads data from the input stream via the internal read method of source.
   * 
   * @param aData
   * @param aOffset
   * @param aLength
   */
  @Override
  public int read(byte[] aData, int aOffset, int aLength) {
    // Offset and length are passed to source unchanged. Unlike read(), this overload declares no
    // IOException.
    return source.read(aData, aOffset, aLength);
  }
}
