/*
 * A StreamBlock with no underlying stream: close does nothing and getSize reports -1.
 */
package IxriRo;

final class NullStreamBlock extends StreamBlock
{
    public NullStreamBlock() {
        super(null);
    }
    
    @Override
    public void close() throws RuntimeException {
    }
    
    @Override
    public long getSize() {
        return -1L;
    }
}
