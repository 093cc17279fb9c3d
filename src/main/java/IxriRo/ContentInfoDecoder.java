/*
 * Decodes an element made of an object identifier followed by content, accepts only one identifier
 * value, and re-encodes the two parts in the same order.
 */
package IxriRo;

class ContentInfoDecoder extends Element
{
    ObjectIdentifier oid;
	ContentSequence content;

	public ContentInfoDecoder()
	{
		oid = new ObjectIdentifier();
		content = new ContentSequence(160);
		tag = 48;
	}

	@Override
	public void encode(DerElementBuilder enc) throws ProtocolException
	{
        // The children go into a separate builder so their combined bytes can be tagged before
        // being copied into enc.
        DerElementBuilder encapsulated = new DerElementBuilder();
        oid.encode(encapsulated);
        content.encode(encapsulated);
        encapsulated.writeTag(tag);
        enc.writeBytes(encapsulated.toByteArray());
	}
	
    @Override
    protected int decode(byte[] buffer, int index)
    {
		index = oid.parse(buffer, index);

		// If the identifier is not fully parsed yet, the method returns early, and it does the
		// same for the content below.
		if (!oid.done)
            return index;

		if (oid.value.equals("1.2.840.113549.1.9.22.1"))
		{
			index = content.decode(buffer, index, new BerDecodeContext());
			if (!content.done)
                return index;
		}
		else
			throw new ProtocolException(224, "Unrecognized Content-Type object identifier " + oid.value);

		return decodeRemaining(buffer, index);
	}
}
