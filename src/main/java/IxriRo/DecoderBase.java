package IxriRo;

/**
 * State shared by the LZMA decoder: the probability tables, the last four match distances and the
 * state machine that tells literals from matches.
 */
public abstract class DecoderBase
{
  static final int STATES = 12;
  static final int POS_STATES_MAX = 1 << 4;
  static final int DIST_STATES = 4;
  static final int DIST_SLOTS = 1 << 6;
  static final int DIST_MODEL_START = 4;
  static final int DIST_MODEL_END = 14;
  static final int ALIGN_SIZE = 1 << 4;

  final int posMask;
  final int[] reps = new int[4];
  final State state = new State();
  final short[][] isMatch = new short[STATES][POS_STATES_MAX];
  final short[] isRep = new short[STATES];
  final short[] isRep0 = new short[STATES];
  final short[] isRep1 = new short[STATES];
  final short[] isRep2 = new short[STATES];
  final short[][] isRep0Long = new short[STATES][POS_STATES_MAX];
  final short[][] distSlots = new short[DIST_STATES][DIST_SLOTS];
  final short[][] distSpecial = new short[DIST_MODEL_END - DIST_MODEL_START][];
  final short[] distAlign = new short[ALIGN_SIZE];

  protected DecoderBase(int pb)
  {
    posMask = (1 << pb) - 1;
    for(int slot = DIST_MODEL_START; slot < DIST_MODEL_END; slot++)
      distSpecial[slot - DIST_MODEL_START] = new short[1 << ((slot >> 1) - 1)];
  }

  public void reset()
  {
    java.util.Arrays.fill(reps, 0);
    state.reset();
    for(short[][] table : new short[][][] {isMatch, isRep0Long, distSlots, distSpecial})
      for(short[] probs : table)
        RangeDecoder.initProbs(probs);
    for(short[] probs : new short[][] {isRep, isRep0, isRep1, isRep2, distAlign})
      RangeDecoder.initProbs(probs);
  }

  /** Lengths 2..5 each have their own distance slot table; longer ones share the last. */
  static int getDistState(int len)
  {
    return len < DIST_STATES + 2 ? len - 2 : DIST_STATES - 1;
  }

  /** The twelve LZMA states: 0..6 follow a literal, 7..11 follow a match or repeat. */
  static final class State
  {
    private int value;

    void reset()
    {
      value = 0;
    }

    int get()
    {
      return value;
    }

    boolean isLiteral()
    {
      return value < 7;
    }

    void updateLiteral()
    {
      value = value <= 3 ? 0 : value <= 9 ? value - 3 : value - 6;
    }

    void updateMatch()
    {
      value = value < 7 ? 7 : 10;
    }

    void updateLongRep()
    {
      value = value < 7 ? 8 : 11;
    }

    void updateShortRep()
    {
      value = value < 7 ? 9 : 11;
    }
  }
}
