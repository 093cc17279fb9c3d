/*
 * Range-encodes bits under adaptive 11-bit probabilities into a fixed byte buffer. low holds the
 * interval's lower bound with a carry bit above 32 bits, and range holds its width as an unsigned
 * 32-bit value. shiftLow moves settled top bytes out through cache and cacheSize, so a later carry
 * can still reach pending 0xFF bytes. Callers encode, then call flush, then writeTo; the static
 * price methods only read the table.
 */
package IxriRo;

import java.io.IOException;
import java.io.OutputStream;

public final class RangeEncoder extends EncoderBase
{
  private static final int   price_table_size = 128;

  private static final int[] PRICE_TABLE      = new int[price_table_size];

  private long               low;
  private int                range;
  private int                cacheSize;
  private byte               cache;

  private final byte[]       buffer;
  private int                bufferPos;

  static
  {
    // Each entry prices a band of 16 probabilities, sampled at its middle; four squarings with
    // renormalisation collect bits of log2.
    for (int i = 8; i < 2048; i += 16)
    {
      int w = i;
      int bitCount = 0;
      for (int j = 0; j < 4; ++j)
      {
        w *= w;
        bitCount <<= 1;
        while ((w & 0xFFFF0000) != 0)
        {
          w >>>= 1;
          ++bitCount;
        }
      }

      PRICE_TABLE[i >> 4] = (161 - bitCount);
    }
  }

  public RangeEncoder(int bufferSize)
  {
    this.buffer = new byte[bufferSize];
    reset();
  }

  public void reset()
  {
    this.low = 0L;
    this.range = -1;
    this.cache = 0;
    // Starting with cache 0 and cacheSize 1 makes the first byte emitted a zero.
    this.cacheSize = 1;
    this.bufferPos = 0;
  }

  public int getProcessedSize()
  {
    return this.bufferPos + this.cacheSize + 5 - 1;
  }

  public int flush()
  {
    for (int i = 0; i < 5; ++i)
      shiftLow();
    return this.bufferPos;
  }

  public void writeTo(OutputStream out) throws IOException
  {
    out.write(this.buffer, 0, this.bufferPos);
  }

  private void shiftLow()
  {
    int carry = (int)(this.low >>> 32);
    // Output is settled on a carry or when low's top byte is below 0xFF; otherwise only cacheSize
    // grows. For example, cache 0x12 with two pending 0xFF bytes and a carry writes 0x13, 0x00,
    // 0x00.
    if ((carry != 0) || (this.low < 4278190080L))
    {
      int out = this.cache;
      do
      {
        this.buffer[(this.bufferPos++)] = (byte)(out + carry);
        out = 255;
      }
      while (--this.cacheSize != 0);
      this.cache = (byte)(int)(this.low >>> 24);
    }
    ++this.cacheSize;
    this.low = ((this.low & 0xFFFFFF) << 8);
  }

  public void encodeBit(short[] probs, int index, int symbol)
  {
    short prob = probs[index];
    // Symbol 0 keeps the lower part and raises prob by 1/32 of its gap to 2048. For example, prob
    // 1024 gives bound range/2, and the new prob is 1056.
    int bound = (this.range >>> 11) * prob;
    if (symbol == 0)
    {
      this.range = bound;
      probs[index] = (short)(prob + (2048 - prob >>> 5));
    }
    else
    {
      this.low += (bound & 0xFFFFFFFFL);
      this.range -= bound;
      probs[index] = (short)(prob - (prob >>> 5));
    }
    // Renormalising keeps range at or above 2^24 so the next bound keeps its precision.
    if ((this.range & 0xFF000000) == 0)
    {
      this.range <<= 8;
      shiftLow();
    }
  }

  public static int toPriceIndex(int i)
  {
    return i >>> 4;
  }

  public static int getBitPrice(int prob, int symbol)
  {
    assert ((symbol == 0) || (symbol == 1));
    // For symbol 1, the XOR turns prob into 2047 - prob, the chance of a 1.
    return PRICE_TABLE[((prob ^ -symbol & 0x7FF) >>> 4)];
  }

  public void bitTreeEncode(short[] probs, int symbol)
  {
    int m = 1;
    int length = probs.length;
    do
    {
      length >>>= 1;
      int bit = symbol & length;
      // bit is the masked value rather than 0 or 1, and encodeBit only tests it for zero. With 8
      // probs, symbol 5 visits nodes 1, 3, 6.
      encodeBit(probs, m, bit);
      m <<= 1;
      if (bit != 0)
      {
        m |= 1;
      }
    }
    while (length != 1);
  }

  public static int getTreePrice(short[] probs, int symbol)
  {
    int price = 0;
    // The OR adds a top marker bit, so walking up from the leaf prices the same nodes as
    // bitTreeEncode, ending at the root.
    int m = symbol | probs.length;
    do
    {
      int bit = m & 0x1;
      m >>>= 1;
      price += getBitPrice(probs[m], bit);
    }
    while (m != 1);
    return price;
  }

  public void bitTreeReverseEncode(short[] probs, int symbol)
  {
    int m = 1;
    int v = symbol | probs.length;
    do
    {
      int bit = v & 0x1;
      v >>>= 1;
      encodeBit(probs, m, bit);
      m = m << 1 | bit;
    }
    while (v != 1);
  }

  public void encodeDirectBits(int v, int numTotalBits)
  {
    do
    {
      this.range >>>= 1;
      // Bits go out most significant first at a fixed even chance; a 1 adds the halved range to
      // low.
      this.low += (this.range & 0 - (v >>> --numTotalBits & 0x1));
      if ((this.range & 0xFF000000) == 0)
      {
        this.range <<= 8;
        shiftLow();
      }
    }
    while (numTotalBits != 0);
  }

  public static int getReverseTreePrice(short[] probs, int symbol)
  {
    int price = 0;
    int m = 1;
    int v = symbol | probs.length;
    do
    {
      int bit = v & 0x1;
      v >>>= 1;
      price += getBitPrice(probs[m], bit);
      m = m << 1 | bit;
    }
    while (v != 1);
    return price;
  }
}
