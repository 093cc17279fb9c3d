package IxriRo;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The LZ window of the LZMA2 decoder: a circular dictionary that decoded bytes are written to and
 * matches are copied from, flushed to the caller after each step.
 */
public final class LzDecoderWindow
{
  private final byte[] buf;
  private int start;
  private int pos;
  private int full;
  private int limit;
  private int pendingLen;
  private int pendingDist;

  public LzDecoderWindow(int dictSize, byte[] presetDict)
  {
    buf = new byte[dictSize];
    if(presetDict != null)
    {
      pos = Math.min(presetDict.length, dictSize);
      full = pos;
      start = pos;
      System.arraycopy(presetDict, presetDict.length - pos, buf, 0, pos);
    }
  }

  public void reset()
  {
    start = 0;
    pos = 0;
    full = 0;
    limit = 0;
    pendingLen = 0;
    // the byte before the first one counts as zero for the literal context
    buf[buf.length - 1] = 0;
  }

  public void setLimit(int outMax)
  {
    limit = buf.length - pos <= outMax ? buf.length : pos + outMax;
  }

  public boolean hasSpace()
  {
    return pos < limit;
  }

  public boolean hasPending()
  {
    return pendingLen > 0;
  }

  public int getPos()
  {
    return pos;
  }

  /** Returns the byte dist + 1 places back. */
  public int getByte(int dist)
  {
    int offset = pos - dist - 1;
    if(dist >= pos)
      offset += buf.length;
    return buf[offset] & 0xFF;
  }

  public void putByte(byte b)
  {
    buf[pos++] = b;
    if(full < pos)
      full = pos;
  }

  /** Copies len bytes from dist + 1 places back; what doesn't fit under the limit stays pending. */
  public void copyMatch(int dist, int len) throws IOException
  {
    if(dist < 0 || dist >= full)
      throw new CorruptDataException();
    int left = Math.min(limit - pos, len);
    pendingLen = len - left;
    pendingDist = dist;
    int back = pos - dist - 1;
    if(back < 0)
      back += buf.length;
    while(left-- > 0)
    {
      buf[pos++] = buf[back++];
      if(back == buf.length)
        back = 0;
    }
    if(full < pos)
      full = pos;
  }

  public void resumePending() throws IOException
  {
    if(pendingLen > 0)
      copyMatch(pendingDist, pendingLen);
  }

  public void copyUncompressed(DataInputStream in, int len) throws IOException
  {
    int copySize = Math.min(buf.length - pos, len);
    in.readFully(buf, pos, copySize);
    pos += copySize;
    if(full < pos)
      full = pos;
  }

  /** Copies the bytes written since the last flush to out and returns their count. */
  public int flush(byte[] out, int off)
  {
    int copySize = pos - start;
    if(pos == buf.length)
      pos = 0;
    System.arraycopy(buf, start, out, off, copySize);
    start = pos;
    return copySize;
  }
}
