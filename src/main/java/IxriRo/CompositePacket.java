/*
 * Encodes and decodes a tag-48 element made of a header, a body and a footer, in that order.
 * Encoding writes the three into a scratch writer, wraps it with the tag, and copies the bytes
 * out. Decoding stops at the first part whose decoded flag stays false and returns the position
 * reached.
 */
package IxriRo;

class CompositePacket extends AsnElement
{
	PacketHeader header = new PacketHeader();
	PacketBody body = new PacketBody();
	PacketFooter footer;


	public CompositePacket()
	{
		tag = 48;
		footer = new PacketFooter();
	}

	public CompositePacket(PacketData data)
	{
		tag = 48;
		footer = new PacketFooter(data);
	}

	@Override
	public void encode(DerWriter stream) throws CodecException
	{
		DerWriter stream2 = new DerWriter();

		header.encode(stream2);
		body.encode(stream2);
		footer.encode(stream2);

		stream2.wrap(tag);

		stream.write(stream2.toByteArray());
	}

	@Override
	protected int decodeContent(byte[] c, int p)
	{
		p = header.decode(c, p);

		if (!header.decoded)
		{
			return p;
		}

		p = body.decode(c, p);

		if (!body.decoded)
		{
			return p;
		}

		p = footer.decode(c, p);

		if (!footer.decoded)
		{
			return p;
		}

		return finishDecode(c, p);
	}
}
