package IxriRo;

/** A byte array built by appending, one byte or a block at a time. */
public class ByteArrayBuilder
{
  private byte[] buf;
  private int size;

  public ByteArrayBuilder()
  {
    this(16);
  }

  public ByteArrayBuilder(int capacity)
  {
    buf = new byte[Math.max(capacity, 16)];
  }

  public ByteArrayBuilder(byte[] data)
  {
    buf = data.clone();
    size = data.length;
  }

  public ByteArrayBuilder append(byte b)
  {
    if(size == buf.length)
      buf = java.util.Arrays.copyOf(buf, size * 2 + 16);
    buf[size++] = b;
    return this;
  }

  public int size()
  {
    return size;
  }

  public byte[] toByteArray()
  {
    return java.util.Arrays.copyOf(buf, size);
  }

  public ByteArrayBuilder append(byte[] data, int count)
  {
    if(size + count > buf.length)
      buf = java.util.Arrays.copyOf(buf, Math.max(buf.length * 2, size + count));
    System.arraycopy(data, 0, buf, size, count);
    size += count;
    return this;
  }

  public ByteArrayBuilder append(byte[] data)
  {
    return append(data, data.length);
  }

  public int length()
  {
    return size;
  }

  public void clear()
  {
    size = 0;
  }

  /** Replaces the content with the first count bytes of data. */
  public void assign(byte[] data, int count)
  {
    size = 0;
    append(data, count);
  }

  public void setBytes(byte[] data)
  {
    assign(data, data.length);
  }

  public void copyFrom(ByteArrayBuilder other)
  {
    assign(other.buf, other.size);
  }

  public byte[] getBytes()
  {
    return toByteArray();
  }

  /** Keeps the first length bytes (or pads with zeros up to length). */
  public void setLength(int length)
  {
    if(length > buf.length)
      buf = java.util.Arrays.copyOf(buf, length);
    if(length > size)
      java.util.Arrays.fill(buf, size, length, (byte) 0);
    size = length;
  }

  public byte getByte(int index)
  {
    return buf[index];
  }

  public void setByte(int index, byte b)
  {
    buf[index] = b;
  }

  public ByteArrayBuilder append(ByteArrayBuilder other)
  {
    return append(other.buf, other.size);
  }
}
