/*
 * Supplies an authenticated cipher: the constructor fixes the size parameters and MAC size,
 * generateKey and generateIv fill key and IV with random bytes, and the factory methods build an
 * encryptor or decryptor that each own a private GcmState. Both wrappers call GcmEngine.init in
 * their constructor, stream data through GcmEngine.process in processBytes, and end with doFinal,
 * which copies the last bytes and calls GcmEngine.finish to produce a tag. The encryptor exposes
 * the tag it computed, while the decryptor compares it with the expected tag and throws
 * ProtocolException 2001 on any mismatch.
 */
package IxriRo;

public class AesGcmCipher extends CipherFactory {
    public AesGcmCipher() throws CryptoException {
        encryptionParams = (new KeySize[]{new KeySize(128, 128, 0)});
        decryptionParams = (new KeySize[]{new KeySize(128, 256, 64)});
        keyDerivationParams = (new KeySize[]{new KeySize(8, 128, 8)});
        keyBits = 256;
        tagBits = 128;
        blockBits = 128;
        setMacSize(96);
    }

    @Override
    public AeadCipher createEncryptor(byte[] key, byte[] iv, byte[] aad) throws CryptoException {
        // getMacSize yields the value set by setMacSize(96) in the constructor unless it was
        // changed later; blockBits is passed into the parameter named cipherId.
        return new GcmEncryptor(key, iv, aad, getMacSize(), blockBits);
    }

    @Override
    public AeadCipher createDecryptor(byte[] key, byte[] iv, byte[] aad, byte[] tag) throws CryptoException {
        return new GcmDecryptor(key, iv, aad, tag, getMacSize(), blockBits);
    }

    @Override
    public void generateKey() throws CryptoException {
        // keyBits is in bits and RandomBytes.generate takes a byte count, so 256 / 8 gives a
        // 32-byte key.
        setKey(RandomBytes.generate(keyBits / 8));
    }

    @Override
    public void generateIv() throws CryptoException {
        // The IV length is fixed at 11 random bytes and does not follow keyBits or blockBits.
        setIv(RandomBytes.generate(11));
    }

    /**
     * Encrypting wrapper: its state is bound to key, IV and AAD once in the constructor, so one
     * instance serves a single message.
     */
    class GcmEncryptor extends BaseCipher implements AeadCipher {
        private final GcmState state = new GcmState();
        private final byte[] key;

        GcmEncryptor(byte[] key, byte[] iv, byte[] aad, int macSize, int cipherId) {
            super(iv, 16, 16, 1, 1, cipherId);
            streamMode = true;
            noPadding = true;
            aeadMode = true;
            this.key = key;
            // The AAD is bound here and cannot be supplied later, because nothing else in this
            // class calls init.
            GcmEngine.init(state, true, key, iv, aad, macSize);
        }

        @Override
        protected void startSession() throws Exception {
        }

        @Override
        protected void processBytes(byte[] inBytes, int inOff, int len, byte[] outBytes, int outOff) throws Exception {
            GcmEngine.process(state, inBytes, inOff, len, outBytes, outOff);
        }

        @Override
        public byte[] doFinal(byte[] in, int off, int len) throws Exception {
            // The final bytes are copied first so that finish gets this new array rather than the
            // caller's buffer; the output has the same length as the input.
            byte[] out = new byte[len];
            // The tag length comes from state.ivLength, which is 12 by default in GcmState.
            state.tag = new byte[state.ivLength];
            System.arraycopy(in, off, out, 0, len);
            GcmEngine.finish(state, out, state.tag);
            return out;
        }

        @Override
        public byte[] getTag() {
            // Returns the array assigned in doFinal.
            return state.tag;
        }

        @Override
        public void setTag(byte[] tag) {
        }
    }

    /**
     * Decrypting wrapper: it keeps the expected tag in state.tag and checks it in doFinal before
     * returning any plaintext.
     */
    class GcmDecryptor extends BaseDecryptCipher implements AeadCipher {
        private final GcmState state = new GcmState();
        private final byte[] key;

        GcmDecryptor(byte[] key, byte[] iv, byte[] aad, byte[] tag, int macSize, int cipherId) {
            super(iv, 16, 16, 1, 1, cipherId);
            streamMode = true;
            noPadding = true;
            aeadMode = true;
            this.key = key;
            // The expected tag is stored before init, and it is the value doFinal compares
            // against.
            state.tag = tag;
            GcmEngine.init(state, false, key, iv, aad, macSize);
        }

        @Override
        public void initCipher(byte[] key, byte[] iv, byte[] aad, int macSize) throws CryptoException {
            // Re-initializes the same state without passing a tag, so doFinal still checks
            // whatever state.tag holds from the constructor or setTag.
            GcmEngine.init(state, false, key, iv, aad, macSize);
        }

        @Override
        protected void startSession() throws Exception {
        }

        @Override
        protected void processBytes(byte[] inBytes, int inOff, int len, byte[] outBytes, int outOff) throws Exception {
            GcmEngine.process(state, inBytes, inOff, len, outBytes, outOff);
        }

        @Override
        public byte[] doFinal(byte[] in, int off, int len) throws Exception {
            // A tag is required unless ivLength is 0, and its length must equal ivLength. With
            // ivLength 12, an empty tag throws "Tag must be specified." and a 16-byte tag throws
            // 2001.
            if (state.tag.length > 0 || state.ivLength == 0) {
                if (state.ivLength == state.tag.length) {
                    byte[] out = new byte[len];
                    // The computed tag goes into its own array so that the expected tag in
                    // state.tag is not overwritten before the comparison.
                    byte[] tag = new byte[state.ivLength];
                    System.arraycopy(in, off, out, 0, len);
                    GcmEngine.finish(state, out, tag);

                    // The computed tag has to match the expected one byte for byte.
                    for (int i = 0; i < state.ivLength; ++i) {
                        if (tag[i] != state.tag[i]) {
                            throw new ProtocolException(2001, "Failed to decrypt: invalid cipher/tag.");
                        }
                    }

                    // Plaintext is returned only after every tag byte has matched.
                    return out;
                } else {
                    throw new ProtocolException(2001, "Failed to decrypt: invalid cipher/tag.");
                }
            } else {
                throw new ProtocolException("Tag must be specified.");
            }
        }

        @Override
        public byte[] getTag() {
            return state.tag;
        }

        @Override
        public void setTag(byte[] tag) {
            // Replaces the expected tag that the next doFinal checks.
            state.tag = tag;
        }
    }

    /**
     * All mutable data that GcmEngine works on; each encryptor or decryptor creates its own
     * instance, so no two share one.
     */
    class GcmState {
        public boolean finished = false;
        public byte[] tag = null;
        /**
         * Both doFinal methods use this value as the tag length.
         */
        public int ivLength = 12;
        public int[] hashSubkeyTable = null;
        public int[] ghashTable = null;
        public int pendingBytes = 0;
        public byte[] iv = null;
        public byte[] hashSubkey = new byte[16];
        public AppendableByteBuffer engine = null;
        public byte[] workBuffer = new byte[24];
        public byte[] keyStream = new byte[16];
        public byte[] ghashState = new byte[16];
        public byte[] aad = null;
        public byte[] cipherBuffer = null;
        public byte[] pendingBlock = null;
        public byte[] lastBlock = null;
        public byte[] counter = new byte[16];
        public int blockCount = 0;
        public long aadLength = 0L;
        public long dataLength = 0L;
    }
}
