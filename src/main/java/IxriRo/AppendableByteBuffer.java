package IxriRo;

import java.io.ByteArrayOutputStream;

/** A growable byte buffer that can also be appended to in chains and cut back to a length. */
public class AppendableByteBuffer extends ByteArrayOutputStream
{
  public AppendableByteBuffer()
  {
  }

  public AppendableByteBuffer(int capacity)
  {
    super(Math.max(capacity, 1));
  }

  public AppendableByteBuffer append(byte b)
  {
    write(b);
    return this;
  }

  /** Appends data[from] up to, not including, data[to]. */
  public AppendableByteBuffer append(byte[] data, int from, int to) throws CodedException
  {
    if(from < 0 || to > data.length || from > to)
      throw new CodedException(null, "Range " + from + ".." + to + " lies outside the data.");
    write(data, from, to - from);
    return this;
  }

  public int getLength()
  {
    return count;
  }

  public void setLength(int length)
  {
    if(length > buf.length)
      buf = java.util.Arrays.copyOf(buf, length);
    count = length;
  }

  /** The bytes held, as a copy of exactly getLength() bytes. */
  public byte[] getBuffer()
  {
    return toByteArray();
  }
}
