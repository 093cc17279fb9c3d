/*
 * Reads one DER sequence holding a payload, then an optional name and optional extra data;
 * trailing items that are absent leave name and extra null.
 */
package IxriRo;

class Envelope {
	public byte[] payload = Constants.EMPTY_BYTES;
	public String name = null;
	public EnvelopeExtra extra = null;

	public Envelope() {
	}

	public void readFrom(DerDecoder decoder) {
		decoder.beginSequence();
		payload = decoder.readBytes();

		if (decoder.hasMore()) {
			name = decoder.readString();
			if (decoder.hasMore()) {
				extra = new EnvelopeExtra();
				((EnvelopeExtra) extra).readFrom(decoder);
			}
		}

		decoder.endSequence();
	}
}
