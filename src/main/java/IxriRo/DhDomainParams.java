package IxriRo;

class DhDomainParams {

	public byte p[];
	public byte g[];
	public byte q[];

	public DhDomainParams() {
		p = null;
		g = null;
		q = null;
	}

	public void readFields(DerDecoder derdecoder) {
		derdecoder.begin();
		p = derdecoder.readOctets();
		g = derdecoder.readOctets();
		q = derdecoder.readOctets();
		// A fourth field, if present, is read and discarded; writeFields writes only the three
		// kept fields.
		if (derdecoder.hasExtra())
			derdecoder.readOctets();
		derdecoder.end();
	}

	public void writeFields(DerEncoder derencoder) {
		derencoder.begin();
		derencoder.writeTagged(2, p);
		derencoder.writeTagged(2, g);
		derencoder.writeTagged(2, q);
		derencoder.end();
	}
}
