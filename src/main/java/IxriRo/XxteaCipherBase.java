package IxriRo;

/**
 * A symmetric cipher with a 128-bit key and a 64-bit block.
 */
public class XxteaCipherBase extends SymmetricAlgorithm {

	/**
	 * Create a new XxteaCipherBase object.
	 */
	public XxteaCipherBase() {
		// 128 is the only legal key size.
		legalKeySizes = new KeySize[]{new KeySize(128, 128, 0)};
		legalBlockSizes = new KeySize[]{new KeySize(64, 2147483615, 32)};

		blockSize = 64; //block size
		feedbackSize = 64;
		keySize = 128; //key size in bits
		mode = 1;
		padding = 1;
	}

	/**
	 * Generates a random key.
	 */
	@Override
	public void generateKey() throws CryptoException {
		// 128 / 8 = 16 random key bytes.
		setKey(RandomBytes.get(keySize / 8));
	}

	/**
	 * Generates a random IV.
	 */
	@Override
	public void generateIV() throws CryptoException {
		// 64 / 8 = 8 random IV bytes.
		setIV(RandomBytes.get(blockSize / 8));
	}

	/**
	 * Creates an encryptor instance.
	 */
	@Override
	public BlockCipherEngine createEncryptor(byte[] key, byte[] seed) throws CryptoException {
		// Block size is passed in bytes (8), while feedbackSize is passed in bits as stored (64).
		return new XxteaEncryptor(key, seed, mode, padding, blockSize/8, feedbackSize);
	}

	/**
	 * Creates a decryptor instance.
	 */
	@Override
	public BlockCipherEngine createDecryptor(byte[] key, byte[] seed) throws CryptoException {
		return new XxteaDecryptor(key, seed, mode, padding, blockSize/8, feedbackSize);
	}
}
