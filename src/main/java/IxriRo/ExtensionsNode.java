/*
 * DER-encodes a SEQUENCE (tag 48) of extension elements: each element is encoded into one buffer,
 * which is then wrapped with the tag and written out.
 */
package IxriRo;

class ExtensionsNode extends ElementSequence{
	
	public ExtensionsNode(){
		super();
		
		tag = 48;
	}
	
	@Override
	public void encode(DerElementBuilder encoder) throws ProtocolException{
		DerElementBuilder contents = new DerElementBuilder();

		for(int i = 0 ; i < elements.size() ; i++){
			// A wrong element type aborts before anything reaches encoder.
			if(!(elements.get(i) instanceof ExtensionElement)){
				throw new ProtocolException(222, "Type validation error in Extensions.");
			}
			
			((ExtensionElement)elements.get(i)).encode(contents);
		}

		contents.wrapWithTag(tag);

		encoder.write(contents.toByteArray());
	}
	
	@Override
	protected Element createElement(){
		return new ExtensionElement();
	}
	
}
