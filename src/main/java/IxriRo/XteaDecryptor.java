package IxriRo;

/**
 * Runs XteaCipher over 8-byte blocks. The key is unpacked from keyBytes into four ints.
 */
class XteaDecryptor extends BaseCipher {
	
	private int[] key = new int[4];
	private int rounds = 32;
	private int flags = 0;
	
	/**
	 * Creates a new instance of xtea encryption filter.
	 */
	XteaDecryptor(byte[] keyBytes, byte[] inputData, int dwIoCtlCode,
			int offset, int length, int processingMode, int flags1) {
		super(inputData, 8, 8, dwIoCtlCode, offset, flags1);
		
		XteaCipher.bytesToIntKey(keyBytes, key);
		// The length argument is used as the round count, and processingMode is used as the cipher
		// flags.
		this.rounds = length;
		this.flags = processingMode;
		this.padInput = true;
		this.padOutput = true;
		this.counterMode = true;
	}
	
	@Override
	protected void processBlock() throws Exception {	
		// Counter mode, like the encryptor XteaEncryptor: deciphering XORs the same keystream.
		XteaCipher.encipher(block, key, rounds, flags);
	}
}
