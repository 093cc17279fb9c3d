/*
 * Abstract store that writes a byte range at an offset and reads blocks into a caller's buffer.
 */
package IxriRo;

abstract class BlockStore {
    public abstract void writeBlock(long offset, byte[] buffer, int position, int length);
    public abstract long readBlock(byte[] buffer, int offset, int length);
}
