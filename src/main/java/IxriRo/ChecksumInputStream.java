/*
 * Wraps an input stream so that bytes read through the array read method are fed into a Crc32
 * checksum when checking is enabled. close then compares the accumulated value with the expected
 * one and throws ProtocolException 127 on a mismatch.
 */
package IxriRo;

import java.io.IOException;
import java.io.InputStream;

class ChecksumInputStream extends InputStream{
	InputStream in;
	Crc32 checksum;
	int expectedChecksum;

	public ChecksumInputStream(InputStream in, int expectedChecksum, boolean calculateChecksum){
		this.in = in;
		// When calculateChecksum is false, checksum stays null, so read and close skip all
		// checksum work.
		if (calculateChecksum) {
			checksum = new Crc32();
			this.expectedChecksum = expectedChecksum;
		}
	}

	public int available() throws IOException {
		throw new IOException("Method not supported");
	}

	public int read() throws IOException {
		throw new IOException("Method not supported");
	}

	public long skip(long n) throws IOException {
		return in.skip(n);
	}

	public int read(byte b[], int off, int len) throws IOException {
		int r = in.read(b, off, len);
		if (checksum != null)
			checksum.update(b,off,r);
		return r;
	}
	public void close() throws IOException {
		in.close();
		// The comparison runs only after the inner stream is closed.
		if (checksum != null && expectedChecksum != checksum.getValue())
			throw new ProtocolException(127, "The CRC checksum is incorrect.");			
	}
}
