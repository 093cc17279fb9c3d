package IxriRo;

class PayloadWriter {

	public ResponderId writer = new ResponderId();
	public byte[] payload = Constants.EMPTY_BYTES;
	
	/**
	 * The responder id is read first, and everything left in the sequence becomes the payload.
	 * Until then the payload is empty.
	 */
	public void write(DerDecoder der) {
		der.beginSequence();
		writer.read(der);
		payload = der.readRemaining();
		der.endSequence();
	}
	
}
