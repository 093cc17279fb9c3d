/*
 * Applies DesCipher's transform to the base class's 8-byte block: the constructor expands the key
 * into a 32-int schedule once, and processBlock reuses it for every block.
 */
package IxriRo;

class DesBlockTransform extends BaseCipher
{
    private int[] schedule = new int[32];

    DesBlockTransform(byte[] key, byte[] iv, int mode, int padding, int feedbackBits)
    {
        super(iv, 8, 8, mode, padding, feedbackBits);
        DesCipher.expandKey(key, 0, this.schedule);
        this.keySet = true;
        this.ivSet = true;
    }
    
    @Override // Used for encrypt and decrypt
    protected void processBlock() throws Exception
    {
        // OFB and CFB get applyForward whatever the direction; every other mode gets applyReverse.
        if (this.mode == OFB || this.mode == CFB)
        	DesCipher.applyForward(this.block, this.schedule);
        else
        	DesCipher.applyReverse(this.block, this.schedule);
    }
}
