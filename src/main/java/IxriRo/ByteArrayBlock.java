/*
 * Wraps a byte array as a stream block: writeContent sends the whole array to the sink in one
 * write and rethrows any IOException unchecked, and getLength reports -1.
 */
package IxriRo;

import java.io.IOException;

final class ByteArrayBlock extends StreamBlock {
	
	private byte[] data;
	
	private ByteSink sink;
	
	public ByteArrayBlock(byte[] data, ByteSink sink) {
		super(null);
		this.data = data;
		this.sink = sink;
	}

	@Override
	public void writeContent() throws RuntimeException {
		if(data == null || data.length == 0) return;
		try {
			sink.write(data, 0, data.length);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	// length is not known in advance
	@Override
	public long getLength() {
		return -1;
	}
}
