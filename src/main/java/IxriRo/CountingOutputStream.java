package IxriRo;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 *	Utility class for writing counted, buffered data to a file or stream
 */
class CountingOutputStream extends OutputStream implements CountingByteSink
{
	/**
	 * In stream mode out may be null. Bytes are then still added to the CRC and passed to the
	 * listener, but not written anywhere.
	 */
	private boolean isStream = false;
	private RandomAccessFile fileOut = null;
	private OutputStream out = null;

	private long mark = 0;
	/**
	 * Counts every byte handed to write, including bytes still held in the buffer.
	 */
	private long bytesWritten = 0;
	private Crc32 crc = new Crc32();
	private byte[] buffer1 = new byte[1];
	private DataListener listener = null;

	private byte[] buffer = new byte[4096];
	private int used = 0;

	/**
	 *	Creates a counting output stream wrapping a random access file
	 *	@param fileOut The random access file recipient
	 *	@param listener The data listener that will receive all written data
	 */
	public CountingOutputStream(RandomAccessFile fileOut, DataListener listener)
	{
		super();
		this.fileOut = fileOut;
		isStream = false;
		this.listener = listener;
	}
	
	/**
	 *	Creates a counting output stream wrapping a stream
	 *	@param out The stream recipient
	 *	@param listener The data listener that will receive all written data
	 */
	public CountingOutputStream(OutputStream out, DataListener listener)
	{
		super();
		this.out = out;
		isStream = true;
		this.listener = listener;
	}
	
	/**
	 *	Retrieves the running mark
	 *	@return The running mark
	 */
	@Override
	public long getMark() { return mark; }

	/**
	 *	Sets the running mark
	 *	@param mark The running mark value
	 */
	@Override
	public void setMark(long mark) { this.mark = mark; }

	@Override
	public OutputStream getOutputStream() { return this; }
	@Override
	public int getCrc() { return crc.getValue(); }
	@Override
	public long getBytesWritten() { return bytesWritten; }

	/**
	 *	Override from the OutputStream class write method
	 *	@param b Byte value to write
	 *	@throws IOException
	 */
	@Override
	public void write(int b) throws IOException
	{
		// The buffer is flushed only when full and before storing. After a write it always holds
		// between 1 and 4096 bytes.
		bytesWritten++;
		
		if (used >= 4096)
			flush();
		
		buffer[used] = (byte)(b & 0xFF);
		used++;
	}

	/**
	 *	Writes multiple bytes to the stream
	 *	@param buf The buffer containing the bytes to read
	 *	@param offset The offset at which reading should start
	 *	@param count The number of bytes to read
	 */
	@Override
	public void write(byte[] buf, int offset, int count)
	{
		bytesWritten += count;
		int o = offset;
		
		while (count > 0)
		{
			if (used >= 4096)
				flush();
			
			// Copies in chunks that fit the free space. Example: writing 5000 bytes to an empty
			// buffer stores 4096, flushes, then buffers 904.
			int c = 4096 - used;
			
			if (c >= count)
				c = count;

			for (int i = 0; i < c; i++)
				buffer[used + i] = buf[o + i];

			o += c;
			used += c;
			count -= c;
		}
	}

	@Override
	public void close()
	{
		flush();
	}

	/**
	 *	Flushes data to the file or stream
	 */
	@Override
	public void flush()
	{
		try
		{
			if (isStream)
			{
				if (out != null)
					out.write(buffer, 0, used);
			}
			else
				fileOut.write(buffer, 0, used);
			
			// The CRC and listener see exactly the bytes flushed, in order, after they are
			// written.
			crc.update(buffer, 0, used);

			if (listener != null)
				listener.onData(buffer, 0, used);

			// Reset only after a successful write. On IOException the buffered bytes stay, and the
			// error is rethrown unchecked because flush declares no exceptions.
			used = 0;
		}
		catch (IOException e)
		{
			throw new ProtocolException(e);
		}
	}
}
