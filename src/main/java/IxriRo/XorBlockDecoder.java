package IxriRo;

/**
 * Transforms a stream of bytes in blocks of 8 bytes.
 */
class XorBlockDecoder extends BlockStream {

	/**
	 * @param keyBytes
	 *            Key bytes used for the transformation
	 * @param data
	 *            Bytes of data
	 */
	XorBlockDecoder(byte[] keyBytes, byte[] data, int offset, int length, int mode) {
		super(data, 8, 8, offset, length, mode);
		// The key is expanded once here and reused for every 8-byte block in transformBuffer.
		this.keyWords = BlockCipher.expandKey(keyBytes);
		this.flushEachBlock = true;
		this.processFinalBlock = true;
	}

	private int[] keyWords;

	@Override
	protected void transformBuffer() throws Exception {
		// processBlock returns nothing, so the block is transformed in place in the buffer.
		BlockCipher.processBlock(this.buffer, this.keyWords);
	}
}
