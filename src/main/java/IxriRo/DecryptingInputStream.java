package IxriRo;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decrypts a stream of data after checking its 12-byte header.
 */
class DecryptingInputStream extends InputStream {

	InputStream source;
	KeyStreamState keyStream;
	long checkHigh;
	long checkLow;

	/** Whether the header is still to be checked (the two-argument form checks it on the first read). */
	private boolean headerPending;

	/** A stream whose header check byte is 0, as EncryptingOutputStream writes it. */
	public DecryptingInputStream(InputStream source, byte[] password) {
		this.source = source;
		this.keyStream = new KeyStreamState(password);
		this.headerPending = true;
	}

	public DecryptingInputStream(InputStream source, byte[] password, long checkHigh, long checkLow) throws IOException {
		super();
		this.source = source;
		this.keyStream = new KeyStreamState(password);
		this.checkHigh = checkHigh;
		this.checkLow = checkLow;

		// The header is checked in the constructor, so a wrong password fails here and the 12
		// header bytes are consumed before the first read.
		this.verifyHeader();
	}

	/**
	 * Verify the stream header.
	 */
	private void verifyHeader() throws IOException {
		// Check the header and the check bytes:
		int index = 0;
		int ech;
		// All 12 header bytes go through the key stream so its state lines up with the data that
		// follows. Only the 12th byte is compared, against bits 24-31 of checkHigh or bits 8-15 of
		// checkLow.
		while (index < 12) {
			ech = this.source.read();
			if (index == 11) {
				// The last header byte must match one of the two check bytes.
				byte headerByte = (byte) (ech ^ (byte) this.keyStream.nextKeyByte());
				byte highCheckByte = (byte) (this.checkHigh >> 24);
				byte lowCheckByte = (byte) (this.checkLow >> 8);
				if (headerByte != highCheckByte && headerByte != lowCheckByte) {
					throw new ProtocolException(105, "The password supplied is incorrect.");
				}
			}
			this.keyStream.update((byte) (ech ^ (byte) this.keyStream.nextKeyByte()));
			index++;
		}
	}

	@Override
	public int read() throws IOException {
		checkHeader();
		int i = this.source.read();

		if (i == -1) {
			return -1;
		}

		// Each decrypted byte is fed back into the key stream, so bytes must be decrypted strictly
		// in order. Skipping or re-reading source bytes puts every later byte out of step.
		int dec = (i & 0xFF) ^ (this.keyStream.nextKeyByte() & 0xFF);
		this.keyStream.update((byte) dec);

		return (dec & 0xFF);
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		checkHeader();
		// At end of stream cnt is -1, the loop does not run, and -1 is returned unchanged.
		int cnt = this.source.read(buffer, offset, length);

		for (int i = 0; i < cnt; i++) {
			buffer[offset + i] = (byte) ((buffer[offset + i] & 0xFF) ^ (this.keyStream.nextKeyByte() & 0xFF));
			this.keyStream.update(buffer[offset + i]);
		}

		return cnt;
	}

	private void checkHeader() throws IOException {
		if (this.headerPending) {
			this.headerPending = false;
			this.verifyHeader();
		}
	}
}
