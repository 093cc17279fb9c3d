package IxriRo;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Range decoder over one compressed LZMA2 chunk held in memory. Probabilities are 11-bit, as in
 * RangeDecoder, which reads its input from a stream instead.
 */
public final class ChunkRangeDecoder
{
  private static final int TOP_MASK = 0xFF000000;
  private final byte[] buf;
  private int pos;
  private int end;
  private int range;
  private int code;

  public ChunkRangeDecoder(int capacity)
  {
    buf = new byte[capacity];
  }

  /** Reads a chunk of chunkSize bytes: a zero byte and the 32-bit initial code, then the rest. */
  public void fill(DataInputStream in, int chunkSize) throws IOException
  {
    if(chunkSize < 5 || in.readUnsignedByte() != 0)
      throw new CorruptDataException();
    code = in.readInt();
    range = -1;
    end = chunkSize - 5;
    pos = 0;
    in.readFully(buf, 0, end);
  }

  public boolean isFinished()
  {
    return pos == end && code == 0;
  }

  public void normalize() throws IOException
  {
    if((range & TOP_MASK) == 0)
    {
      if(pos >= end)
        throw new CorruptDataException();
      code = (code << 8) | (buf[pos++] & 0xFF);
      range <<= 8;
    }
  }

  public int decodeBit(short[] probs, int index) throws IOException
  {
    normalize();
    int prob = probs[index];
    int bound = (range >>> 11) * prob;
    if((code ^ 0x80000000) < (bound ^ 0x80000000))
    {
      range = bound;
      probs[index] = (short)(prob + ((2048 - prob) >>> 5));
      return 0;
    }
    range -= bound;
    code -= bound;
    probs[index] = (short)(prob - (prob >>> 5));
    return 1;
  }

  /** probs.length is 1 << bits; bits are read most significant first. */
  public int decodeBitTree(short[] probs) throws IOException
  {
    int symbol = 1;
    do
      symbol = (symbol << 1) | decodeBit(probs, symbol);
    while(symbol < probs.length);
    return symbol - probs.length;
  }

  /** Like decodeBitTree, with the bits read least significant first. */
  public int decodeReverseBitTree(short[] probs) throws IOException
  {
    int symbol = 1;
    int i = 0;
    int result = 0;
    do
    {
      int bit = decodeBit(probs, symbol);
      symbol = (symbol << 1) | bit;
      result |= bit << i++;
    }
    while(symbol < probs.length);
    return result;
  }

  public int decodeDirectBits(int count) throws IOException
  {
    int result = 0;
    do
    {
      normalize();
      range >>>= 1;
      int t = (code - range) >>> 31;
      code -= range & (t - 1);
      result = (result << 1) | (1 - t);
    }
    while(--count != 0);
    return result;
  }
}
