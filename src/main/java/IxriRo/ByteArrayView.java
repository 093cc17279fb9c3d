package IxriRo;

/**
 * A read view over one byte array, or over two joined end to end (the second from an offset),
 * into which bytes can be inserted.
 */
public class ByteArrayView
{
  private byte[] data = new byte[0];

  public void wrap(byte[] data)
  {
    this.data = data;
  }

  public void wrap(byte[] head, byte[] tail, int tailOffset)
  {
    data = new byte[head.length + tail.length - tailOffset];
    System.arraycopy(head, 0, data, 0, head.length);
    System.arraycopy(tail, tailOffset, data, head.length, tail.length - tailOffset);
  }

  public int byteAt(int index)
  {
    return data[index];
  }

  public int length()
  {
    return data.length;
  }

  /** The index of the first byte equal to value, or the length when there is none. */
  public int positionOf(int value)
  {
    for(int i = 0; i < data.length; i++)
      if(data[i] == value)
        return i;
    return data.length;
  }

  public void insert(int index, byte[] bytes)
  {
    byte[] joined = new byte[data.length + bytes.length];
    System.arraycopy(data, 0, joined, 0, index);
    System.arraycopy(bytes, 0, joined, index, bytes.length);
    System.arraycopy(data, index, joined, index + bytes.length, data.length - index);
    data = joined;
  }
}
