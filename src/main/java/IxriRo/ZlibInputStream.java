/*
 * Inflates a zlib stream. The two-byte header is checked once, either in the constructor or on the
 * first read. Bytes returned by read feed an Adler-32 sum, and verifyChecksum compares that sum
 * with the four trailer bytes.
 */
package IxriRo;

import java.io.IOException;
import java.io.InputStream;

public class ZlibInputStream extends InflaterStreamBase {

  private static int CHECKSUM_LENGTH = 4;

  private boolean headerRead = false;
  private Adler32 adler = new Adler32();

  public ZlibInputStream(InputStream in) throws IOException {
    this(in, true);
  }

  public ZlibInputStream(InputStream in, boolean readHeader) throws IOException {
    super(in, new Inflater(), 4096);

    if (readHeader) readHeader();
  }

  public void readHeader() throws IOException {
    int CMF = in.read();
    if (CMF == -1) throw new IOException("The ZLIB header is invalid.");

    int FLG = in.read();
    if (FLG == -1) throw new IOException("The ZLIB header is invalid.");

    if ((CMF & 0x0F) != 0x08) throw new IOException("Unsupported compression algorithm, or stream is not in zlib format.");
    if ((CMF >= 0x80)) throw new IOException("Unsupported LZ77 window size."); 

    if ((FLG & 0x20) == 0x20) throw new IOException("Dictionaries are not supported."); 
    // The header read as a big-endian number must be a multiple of 31: 0x78 0x9C gives 30876,
    // which is 31 × 996.
    if (((CMF << 8) + FLG) % 31 != 0) throw new IOException("FCHECK value is incorrect."); 

    // Counts the two header bytes already taken from in.
    inputPos += 2;

    headerRead = true;
  }

  public void setHeaderRead(boolean headerRead) {
    this.headerRead = headerRead;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    if (!headerRead) readHeader();

    int n = super.read(buffer, offset, length);

    // Only bytes actually returned are summed, so reads of zero or -1 leave the checksum alone.
    if (n > 0) adler.update(buffer, offset, n);

    return n;
  }

  @Override
  protected void verifyChecksum() throws IOException {
    byte[] receivedChecksum = readTrailer(CHECKSUM_LENGTH);
    byte[] calculatedChecksum = adler.getBytes();

    for (int i = 0; i < receivedChecksum.length; i ++) {
      if (receivedChecksum[i] != calculatedChecksum[i])
        throw new ProtocolException(127, "The Adler-32 checksum is incorrect.");
    }
  }

}
