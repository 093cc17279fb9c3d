/*
 * Cipher whose bytes come from a keystream generator: the constructor passes nonce, key, counter,
 * rounds and variant to the generator and marks the object ready for both directions, and
 * fillBlock writes the next generator output into the inherited block.
 */
package IxriRo;

class ChaCha20Stream extends KeystreamCipher {

    private KeystreamGenerator cipher = new KeystreamGenerator();

    ChaCha20Stream(
            byte[] nonce,
            byte[] key,
            int mode,
            int padding,
            long counter,
            int rounds,
            int variant)
            throws CryptoException {
        super(key, 64, 64, mode, padding, 64);

        cipher.init(nonce, key, counter, rounds, variant);

        initialized = true;
        canEncrypt = true;
        canDecrypt = true;
    }

    @Override
    protected void fillBlock() throws Exception {
        cipher.generate(block);
    }
}
