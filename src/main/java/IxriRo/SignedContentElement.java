package IxriRo;

/**
 * Content-Info element holding an object identifier and its typed content.
 */
class SignedContentElement extends AsnElement {

	ObjectIdDecoder contentInfo = new ObjectIdDecoder();
	ContentSequence attributes
		= new ContentSequence(160);
	
	
	public SignedContentElement() {
		// Tag 48 is the DER SEQUENCE tag.
		this.tag = 48;
	}
	
	@Override
	public void encode(DerElementBuilder root) throws ProtocolException {
		
		// The fields are encoded into a separate encoder and wrapped with this tag, so the length
		// written covers only this element.
		DerElementBuilder derEncoder = new DerElementBuilder();
		
		contentInfo.applyTo(derEncoder);
		attributes.encode(derEncoder);
		derEncoder.wrap(tag);
		
		root.write(derEncoder.toByteArray());
	}
	
	/**
	 * Reads the object identifier, then the content type it selects. If either part is invalid, it
	 * returns the offset reached without calling finishDecode.
	 */
	@Override
	protected int decode(byte[] data, int offset) {
		
		offset = contentInfo.parse(data, offset);
		
		if (! contentInfo.valid) {
			return offset;
		}
		
		// Content is decoded as UpnElement or NtdsElement according to the identifier.
		if (contentInfo.objectId.equals(
				"1.3.6.1.4.1.311.20.2.3")) {
			
			offset = attributes.decodeAs(data, offset,
					new UpnElement());
			
			if (! attributes.valid) {
				return offset;
			}
			
		} else if (contentInfo.objectId.equals(
				"1.3.6.1.4.1.311.25.1")) {
			
			offset = attributes.decodeAs(data, offset,
					new NtdsElement());
			
			if (! attributes.valid) {
				return offset;
			}
			
		} else {
			
			new ProtocolException(224,
				"Unrecognized Content-Type object identifier "
				+ contentInfo.objectId);
		}
		
		return finishDecode(data, offset);
	} 
}
