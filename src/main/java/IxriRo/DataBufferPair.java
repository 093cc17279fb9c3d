/*
 * Holds two byte buffers and a count that load fills together: the first from a raw array and its
 * length, the second copied from another builder.
 */
package IxriRo;

class DataBufferPair
  extends AbstractSpec
{
  private ByteArrayBuilder firstBuffer = new ByteArrayBuilder();
  private ByteArrayBuilder secondBuffer = new ByteArrayBuilder();
  private int count = 0;
  
  public DataBufferPair() {}
  
  public void load(byte[] firstData, int firstCount, ByteArrayBuilder second, int count) {
    this.firstBuffer.assign(firstData, firstCount);
    this.secondBuffer.copyFrom(second);
    this.count = count;
  }
}
