/*
 * Wraps a composite whose structure is created with 16 and tagged 192; each setter converts its
 * argument and stores it in a fixed slot, and each numeric getter reads a slot through toLong or
 * toInt with a fixed second value.
 */
package IxriRo;

import java.util.Hashtable;

/**
 * Field slots are shared: setMaxFrameSize and getMaxFrameSize use 2, setChannelMax and
 * getChannelMax use 3, setIdleTimeout and getIdleTimeout use 4. Slots 0 and 1 are only written
 * here, and slot 9 is only read.
 */
class AmqpOpen extends AmqpComposite
{
	public long getMaxFrameSize()
	{
		AmqpValue shortValue = getField(2);
		// 4294967295 is 2^32 - 1, the largest unsigned 32-bit number.
		long result = toLong(shortValue, 4294967295L);

		return result;
	}

	public int getChannelMax()
	{
		AmqpValue shortValue = getField(3);
		// 65535 is 2^16 - 1, the largest unsigned 16-bit number.
		int result = toInt(shortValue, 65535);

		return result;
	}

	public long getIdleTimeout()
	{
		AmqpValue longValue = getField(4);
		long result = toLong(longValue, 0L);

		return result;
	}

	public Hashtable getProperties()
	{
		AmqpValue dictionary = getField(9);
		Hashtable table = toHashtable(dictionary);

		return table;
	}

	public void setContainerId(String value)
	{
		AmqpValue buffer = fromString(value);

		setField(buffer, 0);
	}

	public void setHostname(String value)
	{
		AmqpValue buffer = fromString(value);

		setField(buffer, 1);
	}

	public void setMaxFrameSize(long value)
	{
		AmqpValue buffer = fromLong(value);

		setField(buffer, 2);
	}

	public void setChannelMax(int value)
	{
		AmqpValue buffer = fromInt(value);

		setField(buffer, 3);
	}

	public void setIdleTimeout(long value)
	{
		AmqpValue buffer = fromLong(value);

		setField(buffer, 4);
	}

	public AmqpOpen()
	{
		AmqpValue dictionary = createStructure(16L);

		setStructure(dictionary);

		setTag(192);
	}
}
