package IxriRo;

/**
 * Match finder that follows a chain of earlier positions sharing a hash. The links are kept in a
 * cyclic array of windowSize slots.
 */
final class BinaryTreeMatcher extends MatchFinder
{
  private final HashChain hashChain;
  private final int[] hashPositions;
  private final IntPairStore matches;
  private final int depthLimit;
  private final int windowSize;
  private int cyclicPos = -1;
  private int readPos;

  BinaryTreeMatcher(int bufferSize, int keepBefore, int keepAfter, int matchMaxLen, int keepExtra, int depthLimit) {
    super(bufferSize, keepBefore, keepAfter, matchMaxLen, keepExtra);
    this.hashChain = new HashChain(bufferSize);

    this.windowSize = (bufferSize + 1);
    this.hashPositions = new int[this.windowSize];
    // Starting at windowSize puts any stored position of 0 a full window back, so it fails every
    // distance < windowSize check.
    this.readPos = this.windowSize;

    // Recorded lengths strictly increase from at least 2 up to matchMaxLen, so matchMaxLen - 1
    // entries always suffice.
    this.matches = new IntPairStore(matchMaxLen - 1);
    // The default depth for matchMaxLen 273 is 4 + 68 = 72.
    this.depthLimit = (depthLimit > 0 ? depthLimit : 4 + matchMaxLen / 4);
  }

  private int advanceWindow() {
    int i = movePosition(4, 4);
    if (i == 0) {
      return i;
    }

    // rebase positions before the counter overflows
    if (++this.readPos == 2147483647) {
      // Subtracting this leaves readPos equal to windowSize, so the distances to positions still
      // in the window do not change.
      int j = 2147483647 - this.windowSize;

      this.hashChain.normalize(j);
      normalizeOffsets(this.hashPositions, j);

      this.readPos -= j;
    }

    if (++this.cyclicPos == this.windowSize) {
      this.cyclicPos = 0;
    }

    return i;
  }

  /**
   * Returns matches in increasing length, with each value stored as distance minus 1. The store is
   * reused, so the next call overwrites it.
   */
  @Override
  public IntPairStore getMatches()
  {
    this.matches.size = 0;

    int i = this.maxLength;
    int j = this.niceLength;
    int k = advanceWindow();
    // Near the end of input, both limits shrink to the bytes left. With none left, the result is
    // empty.
    if (k < i) {
      if (k == 0) {
        return this.matches;
      }
      i = k;
      if (j > k) {
        j = k;
      }
    }

    this.hashChain.hash(this.buffer, this.bufferPos);

    int m = this.readPos - this.hashChain.firstMatchPos();
    int n = this.readPos - this.hashChain.secondMatchPos();
    int i1 = this.hashChain.headPos();
    this.hashChain.update(this.readPos);

    this.hashPositions[this.cyclicPos] = i1;

    int i2 = 0;
    if ((m < this.windowSize) && (this.buffer[(this.bufferPos - m)] == this.buffer[this.bufferPos]))
    {
      i2 = 2;
      this.matches.keys[0] = 2;
      this.matches.values[0] = (m - 1);
      this.matches.size = 1;
    }

    if ((m != n) && (n < this.windowSize) && (this.buffer[(this.bufferPos - n)] == this.buffer[this.bufferPos]))
    {
      i2 = 3;
      this.matches.values[(this.matches.size++)] = (n - 1);
      m = n;
    }

    if (this.matches.size > 0) {
      while ((i2 < i) && (this.buffer[(this.bufferPos + i2 - m)] == this.buffer[(this.bufferPos + i2)])) {
        i2++;
      }

      // The length is extended only for the last candidate found. An earlier length-2 entry keeps
      // key 2.
      this.matches.keys[(this.matches.size - 1)] = i2;

      if (i2 >= j) {
        return this.matches;
      }
    }

    // From here on, only chain matches of at least 4 bytes are recorded.
    if (i2 < 3) {
      i2 = 3;
    }

    // follow the chain of earlier positions, at most depthLimit steps
    int i3 = this.depthLimit;
    while (true) {
      int i4 = this.readPos - i1;
      if ((i3-- == 0) || (i4 >= this.windowSize)) break;

      // Maps a distance back to its cyclic slot, wrapping below zero. For example, cyclicPos 2,
      // distance 5 and windowSize 10 give slot 7.
      int i5 = this.cyclicPos - i4 + (i4 > this.cyclicPos ? this.windowSize : 0);
      i1 = this.hashPositions[i5];

      // Checking the byte at the current best length and the first byte rejects most candidates
      // cheaply. A rejected candidate still uses up one step of depth.
      if ((this.buffer[(this.bufferPos + i2 - i4)] != this.buffer[(this.bufferPos + i2)]) || (this.buffer[(this.bufferPos - i4)] != this.buffer[this.bufferPos])) {
        continue;
      }
      int i6 = 0;
      while ((++i6 < i) && (this.buffer[(this.bufferPos + i6 - i4)] == this.buffer[(this.bufferPos + i6)]));

      if (i6 > i2) {
        i2 = i6;
        this.matches.keys[this.matches.size] = i6;
        this.matches.values[(this.matches.size)] = (i4 - 1);
        this.matches.size += 1;

        if (i6 >= j)
        {
          break;
        }
      }
    }
    return this.matches;
  }

  /**
   * Hashes and links each skipped position without searching for matches.
   */
  @Override
  public void skip(int paramInt)
  {
    if (!assertionsDisabled) if (paramInt < 0) throw new AssertionError();
    while (paramInt-- > 0) {
      int i = advanceWindow();
      if (i != 0) {
        this.hashChain.hash(this.buffer, this.bufferPos);

        this.hashPositions[this.cyclicPos] = this.hashChain.headPos();
        this.hashChain.update(this.readPos);
      }
    }
  }

  static final boolean assertionsDisabled = !BinaryTreeMatcher.class
    .desiredAssertionStatus();
}
