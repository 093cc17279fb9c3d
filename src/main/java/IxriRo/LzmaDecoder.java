/*
 * Decodes an LZMA stream into a sliding window: for each position an is-match bit selects either a
 * literal byte or a match whose distance ends up in reps[0]. The range decoder supplies every bit,
 * and the probability models and state machine inherited from DecoderBase are updated as symbols
 * are decoded. The loop runs until the window reports no space.
 */
package IxriRo;

import java.io.IOException;

public final class LzmaDecoder extends DecoderBase
{
  public final LzDecoderWindow window;
  public final ChunkRangeDecoder rangeDecoder;
  private final LiteralDecoder literalDecoder;
  private final LenDecoder lenDecoder = new LenDecoder();
  private final LenDecoder repLenDecoder = new LenDecoder();

  public LzmaDecoder(LzDecoderWindow window, ChunkRangeDecoder rangeDecoder, int lc, int lp, int pb)
  {
    super(pb);
    this.window = window;
    this.rangeDecoder = rangeDecoder;
    literalDecoder = new LiteralDecoder(lc, lp);
    reset();
  }

  @Override
  public void reset()
  {
    super.reset();
    literalDecoder.reset();
    lenDecoder.reset();
    repLenDecoder.reset();
  }

  public void decode() throws IOException
  {
    window.resumePending();

    int posState = 0; 
    while(window.hasSpace())
    {
      // posState is the window position masked by posMask and picks which model sets are used for
      // this symbol.
      posState = window.getPos() & posMask;
      if(rangeDecoder.decodeBit(isMatch[state.get()], posState) == 0)
        literalDecoder.decode();
      else
      {
        int len;
        if(rangeDecoder.decodeBit(isRep, state.get()) == 0)
          len = decodeDistance(posState);
        else
          len = decodeRep(posState);
        window.copyMatch(reps[0], len);
      }
    }
    rangeDecoder.normalize();
  }


  private int decodeDistance(int posState) throws IOException
  {
    state.updateMatch();
    reps[3] = reps[2];
    reps[2] = reps[1];
    reps[1] = reps[0];
    int len = lenDecoder.decode(posState);
    int posSlot = rangeDecoder.decodeBitTree(distSlots[getDistState(len)]);
    if(posSlot < 4)
    {
      reps[0] = posSlot;
      return len;
    }
    // Larger slots take their top two bits from the slot: slot 9 gives numDirectBits 3 and base
    // (2|1)<<3 = 24, and 3 more bits are added to it.
    int numDirectBits = (posSlot >> 1) - 1;
    reps[0] = ((2 | (posSlot & 1)) << numDirectBits);
    if(posSlot < 14)
    {
      reps[0] |= rangeDecoder.decodeReverseBitTree(distSpecial[posSlot - 4]);
    }
    else
    {
      // From slot 14 up, the upper bits are read directly without a model and the lowest four come
      // from the shared align tree.
      reps[0] |= rangeDecoder.decodeDirectBits(numDirectBits - 4) << 4;
      reps[0] |= rangeDecoder.decodeReverseBitTree(distAlign);
    }
    return len;
  }

  private int decodeRep(int posState) throws IOException
  {
    int dist;  
    if(rangeDecoder.decodeBit(isRep0, state.get()) == 0)
    {
      // A 0 here is a short rep of one byte at reps[0] with reps unchanged; a 1 reuses reps[0]
      // with a decoded length.
      if(rangeDecoder.decodeBit(isRep0Long[state.get()], posState) == 0)
      {
        state.updateShortRep();
        return 1;
      }
    }
    else
    {
      // Using reps[1], reps[2] or reps[3] moves that distance to reps[0] and shifts the newer
      // entries down by one.
      if(rangeDecoder.decodeBit(isRep1, state.get()) == 0)
        dist = reps[1];
      else
      {
        if(rangeDecoder.decodeBit(isRep2, state.get()) == 0)
          dist = reps[2];
        else
        {
          dist = reps[3];
          reps[3] = reps[2];
        }
        reps[2] = reps[1];
      }
      reps[1] = reps[0];
      reps[0] = dist;
    }
    state.updateLongRep();
    return repLenDecoder.decode(posState);
  }

  class LenDecoder extends LengthCoderBase
  {
    private LenDecoder()
    {
    }

    int decode(int posState) throws IOException
    {
      // The choice bits split lengths into three ranges: the low tree adds to 2, the mid tree to
      // 10 and the high tree to 18.
      if(rangeDecoder.decodeBit(choice, 0) == 0)
        return 2 + rangeDecoder.decodeBitTree(low[posState]);
      else if(rangeDecoder.decodeBit(choice, 1) == 0)
        return 2 + 8 + rangeDecoder.decodeBitTree(mid[posState]);
      else
        return 2 + 8 + 8 + rangeDecoder.decodeBitTree(high);
    }
  }

  class LiteralDecoder extends LiteralCoderBase
  {
    LiteralCoder []coders;

    LiteralDecoder(int lc, int lp)
    {
      super(lc, lp);
      // One subcoder per combination of lc context bits and lp position bits; lc 3 with lp 0 gives
      // 8 subcoders.
      coders = new LiteralCoder[1 << (lc + lp)];
      for(int i = 0; i < coders.length; i++)
        coders[i] = new LiteralCoder();
    }
    void reset()
    {
      for(int i = 0; i < coders.length; i++)
        coders[i].reset();
    }
    void decode()throws IOException
    {
      int index = getSubcoderIndex(window.getByte(0), window.getPos());
      coders[index].decode();
    }
    class LiteralCoder extends LiteralCoderBase.SubcoderBase
    {
      private LiteralCoder()
      {
      }

      void decode() throws IOException
      {
        // symbol starts at 1 as a marker bit; after eight decoded bits it reaches 0x100 or more
        // and the cast to byte drops the marker.
        int symbol = 1;
        if(state.isLiteral())
          do
          {
            symbol = (symbol << 1) | rangeDecoder.decodeBit(probs, symbol);
          }
          while(symbol < 0x100);
        else
        {
          // After a match the literal is coded against the byte at reps[0], whose bits select
          // separate probabilities while they keep agreeing.
          int matchByte = window.getByte(reps[0]);
          int offset = 0x100;
          do
          {
            matchByte <<= 1;
            int matchBit = matchByte & offset;
            int bit = rangeDecoder.decodeBit(probs, offset + matchBit + symbol);
            symbol = (symbol << 1) | bit;
            // stop using the match byte once a decoded bit differs from it
            offset &= (0 - bit) ^ ~matchBit;
          }
          while(symbol < 0x100);
        }
        window.putByte((byte)symbol);
        state.updateLiteral();
      }
    }
  }
}
