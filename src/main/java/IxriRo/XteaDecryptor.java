package IxriRo;

/**
 * Runs XteaCipher over 8-byte blocks. The key is unpacked from keyBytes into four ints.
 */
class XteaDecryptor extends BaseCipher {
	
	private int[] key = new int[4];
	private int rounds = 32;
	private int algorithm = 0;
	
	/**
	 * Creates a new instance of xtea encryption filter.
	 */
	XteaDecryptor(byte[] keyBytes, byte[] iv, int mode,
			int padding, int rounds, int algorithm, int feedbackBits) {
		super(iv, 8, 8, mode, padding, feedbackBits);
		
		XteaCipher.bytesToIntKey(keyBytes, key);
		this.rounds = rounds;
		this.algorithm = algorithm;
		this.padInput = true;
		this.padOutput = true;
		this.counterMode = true;
	}
	
	@Override
	protected void processBlock() throws Exception {	
		// Counter mode, like the encryptor XteaEncryptor: deciphering XORs the same keystream.
		XteaCipher.encipher(block, key, rounds, algorithm);
	}
}
