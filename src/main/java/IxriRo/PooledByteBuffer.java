/*
 * Fixed-capacity byte array with a write cursor, handed back to its BufferPool by release.
 */
package IxriRo;

public class PooledByteBuffer
{
  private byte[] data;
  private int position;
  private BufferPool pool;

  public PooledByteBuffer(int length, BufferPool pool)
  {
    this.data = new byte[length];
    this.position = 0;
    this.pool = pool;
  }

  public byte[] getData()
  {
    byte[] result;
    result =  this.data;
    return result;
  }

  public int getPosition()
  {
    int result;
    result =  this.position;
    return result;
  }

  public int getCapacity()
  {
    int result;
    result =  this.data.length;
    return result;
  }

  public void setPosition(int position)
  {
    this.position = position;
  }

  public void release()
  {
    // Resetting first means a reused buffer starts empty, though its old bytes stay in the array.
    this.position = 0;
    if (this.pool != null) this.pool.release(this);
  }

  public void write(byte[] src, int offset, int len)
      throws Exception
  {
    // The array never grows, so a write that would pass the end throws before any byte is copied.
    // For example, capacity 10, position 8 and len 3 throws.
    if (getPosition() + len > getCapacity())
    {
      throw new Exception("Buffer size is not enough.");
    }
    System.arraycopy(src, offset, this.data, this.position, len);
    this.position += len;
  }

  public PooledByteBuffer copyPrefix(int length)
  {
    // With a null pool, releasing the copy never returns it to any pool.
    PooledByteBuffer dest = new PooledByteBuffer(length, null);
    System.arraycopy(this.data, 0, dest.getData(), 0, length);
    dest.setPosition(length);
    return dest;
  }
}
