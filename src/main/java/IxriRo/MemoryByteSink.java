/*
 * Collects written bytes in an in-memory ByteArrayOutputStream that grows as needed. size,
 * toByteArray and reset act directly on that buffer, and write failures go to the inherited
 * onError handler instead of leaving write.
 */
package IxriRo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MemoryByteSink extends ByteSink
{
    public MemoryByteSink()
    {
        this.buffer = new ByteArrayOutputStream();
    }

    public MemoryByteSink(int initialSize)
    {
        // initialSize only presizes the buffer; ByteArrayOutputStream rejects a negative value
        // with IllegalArgumentException.
        this.buffer = new ByteArrayOutputStream(initialSize);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException
    {
        try
        {
            this.buffer.write(buffer, offset, length);
        }
        catch (Exception ex)
        {
            this.onError(ex);
        }
    }

    @Override
    public int size() throws IOException
    {
        return this.buffer.size();
    }

    @Override
    public byte[] toByteArray() throws IOException
    {
        return this.buffer.toByteArray();
    }

    @Override
    public void reset() throws IOException
    {
        this.buffer.reset();
    }

    private ByteArrayOutputStream buffer;
}
