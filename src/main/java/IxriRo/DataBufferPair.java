package IxriRo;

class DataBufferPair
  extends AbstractSpec
{
  private ByteArrayBuilder firstBuffer = new ByteArrayBuilder();
  private ByteArrayBuilder secondBuffer = new ByteArrayBuilder();
  private int count = 0;
  
  public DataBufferPair() {}
  
  /**
   * This overwrites all state, so nothing from a previous load is kept.
   */
  public void load(byte[] paramArrayOfByte1, int paramInt1, ByteArrayBuilder paramByteArrayBuilder, int paramInt2) {
    this.firstBuffer.assign(paramArrayOfByte1, paramInt1);
    this.secondBuffer.copyFrom(paramByteArrayBuilder);
    this.count = paramInt2;
  }
}
