/*
 * Models a DER element with no content: encoding writes an empty value under its tag, and decoding
 * rejects any nonzero length.
 */
package IxriRo;

class NullElement extends Element
{
	public NullElement()
    {
		tag = 5;
	}

	@Override
	public void encode(DerElementBuilder encoder) throws ProtocolException
	{
		encoder.writeEmpty(tag);
	}

	@Override
	protected int decode(byte[] data, int offset)
	{
		if (length != 0)
		{
			throw new ProtocolException(446, "Error decoding: malformed NULL.");
        }
		
		return offset;
	}
}
