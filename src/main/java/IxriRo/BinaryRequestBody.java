package IxriRo;

class BinaryRequestBody extends AnyElement
{
	// Raw content captured while decoding; written back unchanged when encoding.
	byte[] body = null;

	@Override
	public void encode(DerElementBuilder dst) throws ProtocolException
	{
		if(body != null)
			dst.writeTagged(body, tag);
		else
			super.encode(dst);		
	}
	
	@Override
	protected int decode(byte[] data, int offset)
	{
		// Captures raw content only when some is present. Otherwise encode falls back to the base
		// class.
		if(contentLength > 0)
			body = ByteCodec.subArray(data, offset, contentLength);
		return super.decode(data, offset);		
	}
}
