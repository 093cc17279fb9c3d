/*
 * A stream cipher whose blocks come from a CipherState, which the constructor seeds with key, IV,
 * starting counter and rounds. The flags mark key and IV as already set.
 */
package IxriRo;

class Salsa20Stream extends BaseCipher
{
    private CipherState state;
    
    Salsa20Stream(final byte[] key, final byte[] iv, final int mode, final int padding, final long counter, final int rounds) {
        super(iv, 64, 64, mode, padding, 64);
        this.state = new CipherState();
        this.state.init(key, iv, counter, rounds);
        this.isStream = true;
        this.keySet = true;
        this.ivSet = true;
    }
    
    @Override
    protected void processBlock() throws Exception {
        this.state.nextBlock(this.block);
    }
}
