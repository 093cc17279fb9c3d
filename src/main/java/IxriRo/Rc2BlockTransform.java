/*
 * Transforms one 8-byte block with RC2, using subkeys expanded once from the key. OFB and CFB use
 * the cipher's encrypt direction either way, so they call encryptBlock; all other modes call
 * decryptBlock.
 */
package IxriRo;

class Rc2BlockTransform extends BaseCipher {
    private int[] subkeys;
    Rc2BlockTransform(byte[] key, byte[] iv, int mode, int padding, int feedbackBits) {
        super(iv, 8, 8, mode, padding, feedbackBits);
        this.subkeys = Rc2Cipher.expandKey(key);
        this.keySet = true;
        this.ivSet = true;
    }

    @Override
    protected void processBlock() throws Exception {
        if (this.mode == OFB || this.mode == CFB)
        {
            Rc2Cipher.encryptBlock(this.block, this.subkeys);
        }
        else
        {
            Rc2Cipher.decryptBlock(this.block, this.subkeys);
        }
    }
}
