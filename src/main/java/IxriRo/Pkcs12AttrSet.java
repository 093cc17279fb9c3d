package IxriRo;

/**
 * DER-encoded PKCS12AttrSet object.  This represents an ASN.1 Set.
 */

class Pkcs12AttrSet extends ElementSequence {

	/**
	 * Creates a PKCS12AttrSet object.
	 */
	public Pkcs12AttrSet() {
		tag = 0x31; //DER class
	}

	//Encodes every element, then wraps them with the tag.
	@Override
	public void encodeTo(DerElementBuilder d) throws ProtocolException {
		//Loop through elements
		DerElementBuilder p = new DerElementBuilder();
		for (int i = 0; i < elements.size(); i++) {
			// Only AttributeElement entries are allowed; anything else fails with error 222.
			if (elements.get(i) instanceof AttributeElement) {
				((AttributeElement) elements.get(i)).encodeTo(p);
			} else {
				throw new ProtocolException(222, "Type validation error in PKCS12AttrSet.");
			}
		}
		// Wrapping happens after every element is written, so the tag length covers them all.
		p.wrapWithTag(tag);
		d.write(p.toByteArray());
	}

	/**
	 * Creates a new element for this set.
	 */
	@Override
	protected Element createElement() {
		return new AttributeElement();
	}
}
