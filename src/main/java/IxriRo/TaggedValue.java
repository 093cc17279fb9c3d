package IxriRo;

class TaggedValue
{
	public IssuerAndSerialNumber tagValue = null;
	public byte[] bytes = null;
	public EncodedBlock constructed = null;
	
	public void read(DerDecoder inStrm)
	{
		int tag0 = inStrm.readTag();
		
		// In DER, 0x80 is context-specific primitive [0] and 0xa1 is context-specific constructed
		// [1]. Each read sets exactly one field.
		if(tag0 == 0x80)
		{
			bytes = inStrm.readBytes();
		}
		else if (tag0 == 0xa1)
		{
			constructed = new EncodedBlock();
			constructed.readFrom(inStrm,tag0);
		}
		else
		{
			tagValue = new IssuerAndSerialNumber();
			tagValue.read(inStrm);
		}
	}
}
