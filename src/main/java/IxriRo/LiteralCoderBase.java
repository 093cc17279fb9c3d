package IxriRo;

/** Chooses the LZMA literal subcoder from the previous byte's high lc bits and the position's low lp bits. */
public abstract class LiteralCoderBase
{
  private final int lc;
  private final int lpMask;

  protected LiteralCoderBase(int lc, int lp)
  {
    this.lc = lc;
    this.lpMask = (1 << lp) - 1;
  }

  final int getSubcoderIndex(int prevByte, int pos)
  {
    return (prevByte >> (8 - lc)) + ((pos & lpMask) << lc);
  }

  static abstract class SubcoderBase
  {
    final short[] probs = new short[0x300];

    void reset()
    {
      RangeDecoder.initProbs(probs);
    }
  }
}
