/*
 * Reads the given streams one after another as one stream, advancing index whenever the current
 * stream reports end of input, so a finished stream is never read again. Both read methods share
 * index, and a null entry raises IllegalStateException once it is reached.
 */
package IxriRo;

import java.io.IOException;
import java.io.InputStream;

public class ConcatenatedInputStream extends BaseInputStream
{
  private final InputStream[] streams;
  private int                 index;

  public ConcatenatedInputStream(InputStream... streams)
  {
    this.streams = streams;
    this.index = 0;
  }

  @Override
  public int read() throws IOException
  {
    if (this.index >= this.streams.length)
      return -1;
    if (this.streams[this.index] == null)
    {
      throw new IllegalStateException("Encountered invalid stream!");
    }
    int b = this.streams[this.index].read();
    if (b == -1)
    {
      this.index += 1;
      // Retrying on the next stream skips any empty stream; once index passes the last stream, the
      // first check returns -1.
      return read();
    }
    return b;
  }

  @Override
  public int available() throws IOException
  {
    int size = 0;
    for (int i = this.index; i < this.streams.length; ++i)
    {
      size += this.streams[i].available();
    }
    return size;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException
  {
    if (b == null)
    {
      throw new NullPointerException();
    }
    if ((off < 0) || (len < 0) || (len > b.length - off))
    {
      throw new IndexOutOfBoundsException();
    }
    if (len == 0)
    {
      return 0;
    }
    int o = off;
    while ((this.index < this.streams.length) && (len > 0))
    {
      if (this.streams[this.index] == null)
      {
        throw new IllegalStateException("Encountered invalid stream!");
      }
      int r = this.streams[this.index].read(b, off, len);
      if (r == -1)
      {
        this.index += 1; continue;
      }
      off += r;
      len -= r;
    }
    // Returns -1 only if no byte was copied; reading 3 bytes from one stream and 4 from the next
    // returns 7.
    return off == o ? -1 : off - o;
  }
}
