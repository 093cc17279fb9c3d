package IxriRo;

/**
 * DER-encoded Other Prime Info object.  This represents an ASN.1 Sequence.
 */

class OtherPrimeInfos extends ElementSequence {

	/**
	 * Creates an OtherPrimeInfos object.
	 */
	public OtherPrimeInfos() {
		tag = 0x30; //DER class
	}

	//Encodes every element, then wraps them with the tag.
	@Override
	public void encodeTo(DerElementBuilder d) throws ProtocolException {
		//Loop through elements
		DerElementBuilder p = new DerElementBuilder();
		// Every element must be a SequenceElement; any other type fails with error 222.
		for (int i = 0; i < elements.size(); i++) {
			if (elements.get(i) instanceof SequenceElement) {
				((Encodable) elements.get(i)).encodeTo(p);
			} else {
				throw new ProtocolException(222, "Type validation error in OtherPrimeInfos.");
			}
		}
		// Wrapping happens only after all elements are written, so the tag covers their combined
		// content.
		p.wrapWithTag(tag);
		d.write(p.toByteArray());
	}

	/**
	 * Creates a new element for this sequence.
	 */
	@Override
	protected Element createElement() {
		return new SequenceElement();
	}
}
