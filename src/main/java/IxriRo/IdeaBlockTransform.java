/*
 * Connects IdeaCipher to BaseCipher. The constructor expands the key once into 52 round keys,
 * choosing the forward or inverse schedule by mode. processBlock passes the current block and
 * those keys to IdeaCipher.
 */
package IxriRo;

class IdeaBlockTransform extends BaseCipher {
    private short[] roundKeys = new short[52];

    IdeaBlockTransform(byte[] key, byte[] iv, int mode, int padding, int feedbackBits) {
        super(iv, 8, 8, mode, padding, feedbackBits);
        // modes 3 and 4 use the forward key schedule, all others the inverse one
        if (this.mode != OFB && this.mode != CFB) {
            IdeaCipher.expandDecryptKey(key, this.roundKeys);
        } else {
            IdeaCipher.expandKey(key, this.roundKeys);
        }
        // Both key and IV are supplied to the constructor, so both are marked as set here.
        this.keySet = true;
        this.ivSet = true;
    }

    @Override
    protected void processBlock() throws Exception {
        IdeaCipher.processBlock(this.block, this.roundKeys);
    }
}
