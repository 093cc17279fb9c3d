/*
 * Holds an algorithm identifier and the raw bytes it applies to, both read from one DER element.
 */
package IxriRo;

class EncodedBlock {

	
	public AlgorithmIdentifier codec;
	public byte[] data;
	
	public EncodedBlock(){
		this.codec = new AlgorithmIdentifier();
		this.data = Constants.EMPTY_BYTES;
	}
	
	public void readFrom( DerDecoder r, int type ){
		r.enter(type);
		this.codec.decode(r);
		this.data = r.readBytes();
		r.exit();
	}
	
	
}
