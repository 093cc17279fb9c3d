package IxriRo;

import java.util.Hashtable;

/**
 * Field slots are shared: writeIdentifier and readUnsignedInt use 2, writeCount and
 * readUnsignedShort use 3, writeOffset and readLongValue use 4. Slots 0 and 1 are only written
 * here, and slot 9 is only read.
 */
class AmqpOpen extends AmqpComposite
{
	public long readUnsignedInt()
	{
		AmqpValue shortValue = getField(2);
		long result = toLong(shortValue, 4294967295L);

		return result;
	}

	public int readUnsignedShort()
	{
		AmqpValue shortValue = getField(3);
		int result = toInt(shortValue, 65535);

		return result;
	}

	public long readLongValue()
	{
		AmqpValue longValue = getField(4);
		long result = toLong(longValue, 0L);

		return result;
	}

	public Hashtable readDictionary()
	{
		AmqpValue dictionary = getField(9);
		Hashtable table = toHashtable(dictionary);

		return table;
	}

	public void writeName(String value)
	{
		AmqpValue buffer = fromString(value);

		setField(buffer, 0);
	}

	public void writeValue(String value)
	{
		AmqpValue buffer = fromString(value);

		setField(buffer, 1);
	}

	public void writeIdentifier(long value)
	{
		AmqpValue buffer = fromLong(value);

		setField(buffer, 2);
	}

	public void writeCount(int value)
	{
		AmqpValue buffer = fromInt(value);

		setField(buffer, 3);
	}

	public void writeOffset(long value)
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
