package IxriRo;

/** A block of memory addressed by byte offset, holding little-endian unsigned 32-bit values. */
public class MemoryBlock
{
  private byte[] data;

  public MemoryBlock(int size)
  {
    data = new byte[size];
  }

  public long readUInt(int address)
  {
    return (data[address] & 0xFFL) | (data[address + 1] & 0xFFL) << 8 | (data[address + 2] & 0xFFL) << 16 | (data[address + 3] & 0xFFL) << 24;
  }

  public void writeUInt(int address, long value)
  {
    if(address + 4 > data.length)
      data = java.util.Arrays.copyOf(data, Math.max(data.length * 2, address + 4));
    for(int i = 0; i < 4; i++)
      data[address + i] = (byte)(value >>> (8 * i));
  }
}
