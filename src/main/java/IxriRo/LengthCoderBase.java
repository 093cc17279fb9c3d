package IxriRo;

/** Probabilities of the LZMA match length coder: a choice pair, then low, mid and high trees. */
public abstract class LengthCoderBase
{
  final short[] choice = new short[2];
  final short[][] low = new short[DecoderBase.POS_STATES_MAX][8];
  final short[][] mid = new short[DecoderBase.POS_STATES_MAX][8];
  final short[] high = new short[256];

  void reset()
  {
    RangeDecoder.initProbs(choice);
    for(int i = 0; i < low.length; i++)
    {
      RangeDecoder.initProbs(low[i]);
      RangeDecoder.initProbs(mid[i]);
    }
    RangeDecoder.initProbs(high);
  }
}
