package IxriRo;

class IssuerAndSerialNumber {

	public ResponderId issuer = new ResponderId();
	public byte[] serialNumber = Constants.EMPTY_BYTES;
	
	/**
	 * The issuer name is read first, and everything left in the sequence becomes the serial number.
	 * Until then the serial number is empty.
	 */
	public void read(DerDecoder der) {
		der.beginSequence();
		issuer.read(der);
		serialNumber = der.readRemaining();
		der.endSequence();
	}
	
}
