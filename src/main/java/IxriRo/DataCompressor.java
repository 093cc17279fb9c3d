/*
 * Wraps one CompressionEngine, created in the constructor with this object as its callback and,
 * unless another owner is given, as its owner too. The setters and operations forward to the
 * engine and rethrow its checked ProtocolException as SettingsRuntimeException, so callers see
 * only unchecked failures. The method property is an int code (DEFLATE 0, LZC_COMPRESS 1), and its
 * string forms are mapped in both directions. Engine events come back through the
 * CompressionCallback methods and are passed on to a listener, which may be set later or left
 * null.
 */
package IxriRo;

import java.io.InputStream;
import java.io.OutputStream;

public class DataCompressor implements CompressionCallback
{
	public static final int DEFLATE = 0;
	public static final int LZC_COMPRESS = 1;

	private CompressionEngine stream = null;
	private CompressionListener listener = null;

	public DataCompressor()
	{
		this(null);
	}

	public DataCompressor(CompressionListener listener)
	{
		this(listener, null);
	}

	public DataCompressor(CompressionListener listener, Object owner)
	{
		this.listener = listener;

		try
		{
			// The engine's initializing flag brackets the default settings (disabled, level 4,
			// method 0, empty strings), and it is cleared after the try so it is reset even when a
			// setter throws.
			this.stream = new CompressionEngine(this, owner == null ? this : owner);
			this.stream.initializing = true;
			this.stream.setEnabled(false);
			this.stream.setName("");
			this.stream.setLevel(4);
			// Method 0 is DEFLATE, so new instances start with that method.
			this.stream.setMethod(0);
			this.stream.setComment("");
			this.stream.setFileName("");
			this.stream.setPath("");
		}
		catch (ProtocolException ex)
		{
		}

		this.stream.initializing = false;
	}

	public void setListener(CompressionListener listener)
	{
		this.listener = listener;
	}

	public String getName()
	{
		return this.stream.getName();
	}

	public void setName(String value)
	{
		try
		{
			this.stream.setName(value);
		}
		catch (ProtocolException ex)
		{
			throw new SettingsRuntimeException(ex);
		}
	}

	public int getLevel()
	{
		return this.stream.getLevel();
	}

	public void setLevel(int value)
	{
		try
		{
			this.stream.setLevel(value);
		}
		catch (ProtocolException ex)
		{
			throw new SettingsRuntimeException(ex);
		}
	}

	public int getMethod()
	{
		return this.stream.getMethod();
	}

	public String getMethodName()
	{
		try
		{
			int code = getMethod();

			switch (code)
			{
				case DataCompressor.DEFLATE:
					return "DEFLATE";
				case DataCompressor.LZC_COMPRESS:
					return "LZCCOMPRESS";
				default:
					// An unknown code such as 2 becomes ProtocolException "The Enum value '2' is
					// invalid.", which the catch below rewraps as SettingsRuntimeException.
					throw new ProtocolException("The Enum value '" + code + "' is invalid.");
			}
		}
		catch (ProtocolException ex)
		{
			throw new SettingsRuntimeException(ex);
		}
	}

	public void setMethod(int value)
	{
		try
		{
			this.stream.setMethod(value);
		}
		catch (ProtocolException ex)
		{
			throw new SettingsRuntimeException(ex);
		}
	}

	public void setMethodName(String value)
	{
		try
		{
			if (value == null)
			{
				throw new ProtocolException("The Enum string value can't be null.");
			}

			// Names match ignoring case, so "deflate" sets code 0; null and other names are
			// rejected through the same ProtocolException path.
			if (value.equalsIgnoreCase("DEFLATE"))
			{
				setMethod(DataCompressor.DEFLATE);
			}
			else
			if (value.equalsIgnoreCase("LZCCOMPRESS"))
			{
				setMethod(DataCompressor.LZC_COMPRESS);
			}
			else
			{
				throw new ProtocolException("The Enum string value '" + value + "' is invalid.");
			}
		}
		catch (ProtocolException ex)
		{
			throw new SettingsRuntimeException(ex);
		}
	}

	public String getComment()
	{
		return this.stream.getComment();
	}

	public void setComment(String value)
	{
		try
		{
			this.stream.setComment(value);
		}
		catch (ProtocolException ex)
		{
			throw new SettingsRuntimeException(ex);
		}
	}

	public long getSize()
	{
		return this.stream.getSize();
	}

	public String getFileName()
	{
		return this.stream.getFileName();
	}

	public void setFileName(String value)
	{
		try
		{
			this.stream.setFileName(value);
		}
		catch (ProtocolException ex)
		{
			throw new SettingsRuntimeException(ex);
		}
	}

	public String getPath()
	{
		return this.stream.getPath();
	}

	public void setPath(String value)
	{
		try
		{
			this.stream.setPath(value);
		}
		catch (ProtocolException ex)
		{
			throw new SettingsRuntimeException(ex);
		}
	}

	public long getTimestamp()
	{
		return this.stream.getTimestamp();
	}

	public byte[] getData()
	{
		return this.stream.getData();
	}

	public void setData(byte[] value)
	{
		try
		{
			// A clone is handed over, so later writes by the caller to value do not alter the
			// bytes given to the engine; null passes through as null.
			this.stream.setData(value != null ? (byte[])value.clone() : null);
		}
		catch (ProtocolException ex)
		{
			throw new SettingsRuntimeException(ex);
		}
	}

	public void setDataRange(byte[] value, int off, int len)
	{
		try
		{
			this.stream.setData(ByteCodec.copyRange(value, off, len));
		}
		catch (ProtocolException ex)
		{
			throw new SettingsRuntimeException(ex);
		}
	}

	public void setDataText(String value)
	{
		try
		{
			// Text is turned into bytes with the engine's own encoding before being set.
			this.stream.setData(ByteCodec.encode(value, this.stream.getEncoding()));
		}
		catch (ProtocolException ex)
		{
			throw new SettingsRuntimeException(ex);
		}
	}

	public void setRawData(byte[] value)
	{
		try
		{
			this.stream.setRawData(value != null ? (byte[])value.clone() : null);
		}
		catch (ProtocolException ex)
		{
			throw new SettingsRuntimeException(ex);
		}
	}

	public void setRawDataRange(byte[] value, int off, int len)
	{
		try
		{
			this.stream.setRawData(ByteCodec.copyRange(value, off, len));
		}
		catch (ProtocolException ex)
		{
			throw new SettingsRuntimeException(ex);
		}
	}

	public void setRawDataText(String value)
	{
		try
		{
			this.stream.setRawData(ByteCodec.encode(value, this.stream.getEncoding()));
		}
		catch (ProtocolException ex)
		{
			throw new SettingsRuntimeException(ex);
		}
	}

	public boolean isDirty()
	{
		return this.stream.isDirty();
	}

	public void resetState()
	{
		try
		{
			this.stream.resetState();
		}
		catch (ProtocolException ex)
		{
			throw new SettingsRuntimeException(ex);
		}
	}

	public void flush()
	{
		try
		{
			this.stream.flush();
		}
		catch (ProtocolException ex)
		{
			throw new SettingsRuntimeException(ex);
		}
	}

	public void close()
	{
		try
		{
			this.stream.close();
		}
		catch (ProtocolException ex)
		{
			throw new SettingsRuntimeException(ex);
		}
	}

	public String decodeText(String value)
	{
		try
		{
			return this.stream.decodeText(value);
		}
		catch (ProtocolException ex)
		{
			throw new SettingsRuntimeException(ex);
		}
	}

	public void beginStream()
	{
		try
		{
			this.stream.beginStream();
		}
		catch (ProtocolException ex)
		{
			throw new SettingsRuntimeException(ex);
		}
	}

	public void endStream()
	{
		try
		{
			this.stream.endStream();
		}
		catch (ProtocolException ex)
		{
			throw new SettingsRuntimeException(ex);
		}
	}

	public void resetStream()
	{
		try
		{
			this.stream.resetStream();
		}
		catch (ProtocolException ex)
		{
			throw new SettingsRuntimeException(ex);
		}
	}

	public void initialize()
	{
		try
		{
			this.stream.initialize();
		}
		catch (ProtocolException ex)
		{
			throw new SettingsRuntimeException(ex);
		}
	}

	/**
	 * Requires the engine to be a StreamingCompressionEngine, or the cast throws
	 * ClassCastException, which is not caught because only ProtocolException is wrapped.
	 */
	public void setInputStream(InputStream stream)
	{
		try
		{
			((StreamingCompressionEngine)this.stream).setInputStream(stream);
		}
		catch (ProtocolException ex)
		{
			throw new SettingsRuntimeException(ex);
		}
	}

	public void setOutputStream(OutputStream stream)
	{
		try
		{
			((StreamingCompressionEngine)this.stream).setOutputStream(stream);
		}
		catch (ProtocolException ex)
		{
			throw new SettingsRuntimeException(ex);
		}
	}

	public void setInput(InputStream stream)
	{
		try
		{
			this.stream.setInput(stream);
		}
		catch (ProtocolException ex)
		{
			throw new SettingsRuntimeException(ex);
		}
	}

	public void finish()
	{
		try
		{
			// finish does nothing when there is no engine.
			if (this.stream != null)
			{
				this.stream.finish();
			}
		}
		catch (ProtocolException ex)
		{
			throw new SettingsRuntimeException(ex);
		}
	}

	@Override
	public void onEntry(int index, boolean[] done)
	{
		// Without a listener, events are dropped and any done array is left unchanged; with one,
		// the listener receives the same done array and may write into it.
		if (this.listener != null)
		{
			this.listener.onEntry(index, done);
		}
	}

	@Override
	public void onCode(int index)
	{
		if (this.listener != null)
		{
			this.listener.onCode(index);
		}
	}

	@Override
	public void onRecord(String command, int size, int skip, String out, boolean[] done)
	{
		if (this.listener != null)
		{
			this.listener.onRecord(command, size, skip, out, done);
		}
	}

	@Override
	public void onEntries(String[] names, boolean[] done)
	{
		if (this.listener != null)
		{
			this.listener.onEntries(names, done);
		}
	}

	@Override
	public void onData(byte[] data, String command, long size, int option)
	{
		if (this.listener != null)
		{
			this.listener.onData(data, command, size, option);
		}
	}
}
