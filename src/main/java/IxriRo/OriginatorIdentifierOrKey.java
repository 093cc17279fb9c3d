package IxriRo;

/** CMS OriginatorIdentifierOrKey (RFC 5652): IssuerAndSerialNumber, [0] SubjectKeyIdentifier or [1] OriginatorPublicKey. */
class OriginatorIdentifierOrKey
{
	public IssuerAndSerialNumber issuerAndSerialNumber = null;
	public byte[] subjectKeyIdentifier = null;
	public EncodedBlock originatorKey = null;
	
	public void read(DerDecoder inStrm)
	{
		int tag0 = inStrm.readTag();
		
		// In DER, 0x80 is context-specific primitive [0] and 0xa1 is context-specific constructed
		// [1]. Each read sets exactly one field.
		if(tag0 == 0x80)
		{
			subjectKeyIdentifier = inStrm.readBytes();
		}
		else if (tag0 == 0xa1)
		{
			originatorKey = new EncodedBlock();
			originatorKey.readFrom(inStrm,tag0);
		}
		else
		{
			issuerAndSerialNumber = new IssuerAndSerialNumber();
			issuerAndSerialNumber.read(inStrm);
		}
	}
}
