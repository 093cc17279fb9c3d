package IxriRo;

class BlobTriple {

	public byte blobOne[];
	public byte blobTwo[];
	public byte blobThree[];

	public BlobTriple() {
		blobOne = null;
		blobTwo = null;
		blobThree = null;
	}

	public void readFields(DerDecoder derdecoder) {
		derdecoder.begin();
		blobOne = derdecoder.readOctets();
		blobTwo = derdecoder.readOctets();
		blobThree = derdecoder.readOctets();
		// A fourth field, if present, is read and discarded; writeFields writes only the three
		// kept fields.
		if (derdecoder.hasExtra())
			derdecoder.readOctets();
		derdecoder.end();
	}

	public void writeFields(DerEncoder derencoder) {
		derencoder.begin();
		derencoder.writeTagged(2, blobOne);
		derencoder.writeTagged(2, blobTwo);
		derencoder.writeTagged(2, blobThree);
		derencoder.end();
	}
}
