package IxriRo;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads deflate data through an inflater. When the deflate stream ends, the subclass checks the
 * trailer that follows it (verifyChecksum, reading it with readTrailer).
 */
public abstract class InflaterStreamBase extends FilterInputStream
{
  protected final java.util.zip.Inflater inflater;
  protected final byte[] buf;
  private final byte[] single = new byte[1];
  /** Count of compressed bytes taken from the input. */
  protected long inputPos;
  private int lastRead;
  private int leftOff;
  private boolean finished;

  protected InflaterStreamBase(InputStream in, java.util.zip.Inflater inflater, int bufferSize)
  {
    super(in);
    this.inflater = inflater;
    this.buf = new byte[bufferSize];
  }

  @Override
  public int read() throws IOException
  {
    return read(single, 0, 1) == -1 ? -1 : single[0] & 0xFF;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException
  {
    if(finished)
      return -1;
    if(length == 0)
      return 0;
    try
    {
      while(true)
      {
        int n = inflater.inflate(buffer, offset, length);
        if(n > 0)
          return n;
        if(inflater.finished())
        {
          finished = true;
          leftOff = inflater.getRemaining();
          verifyChecksum();
          return -1;
        }
        if(inflater.needsDictionary())
          throw new IOException("A preset dictionary is needed.");
        int r = in.read(buf, 0, buf.length);
        if(r == -1)
          throw new EOFException("Unexpected end of compressed data.");
        inputPos += r;
        inflater.setInput(buf, 0, r);
        lastRead = r;
      }
    }
    catch(java.util.zip.DataFormatException e)
    {
      throw new CorruptDataException(e.getMessage());
    }
  }

  /** Reads n bytes that follow the deflate data: first what the inflater left unused, then the input. */
  protected byte[] readTrailer(int n) throws IOException
  {
    byte[] out = new byte[n];
    int i = 0;
    while(i < n && leftOff > 0)
      out[i++] = buf[lastRead - leftOff--];
    while(i < n)
    {
      int b = in.read();
      if(b == -1)
        throw new EOFException("The stream ends inside its trailer.");
      out[i++] = (byte)b;
    }
    return out;
  }

  /** Called once when the deflate data ends. */
  protected abstract void verifyChecksum() throws IOException;

  @Override
  public int available() throws IOException
  {
    return finished ? 0 : 1;
  }

  @Override
  public boolean markSupported()
  {
    return false;
  }
}
