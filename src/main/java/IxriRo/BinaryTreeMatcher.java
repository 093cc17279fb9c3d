/*
 * Finds earlier occurrences of the bytes at the current buffer position within a sliding window.
 * advanceWindow moves the shared counters one step. getMatches then hashes the current bytes,
 * tests two short-hash candidates and walks a chain of earlier positions kept in hashPositions,
 * while skip only registers positions. Every consumed position must pass through one of these two
 * methods to keep the chain in step with the data.
 */
package IxriRo;

final class BinaryTreeMatcher extends MatchFinder
{
  private final HashChain hashChain;
  /**
   * Cyclic table indexed like cyclicPos. Each slot holds the earlier position that shared its
   * hash, linking the chain that getMatches walks.
   */
  private final int[] hashPositions;
  private final LzMatchList matches;
  private final int depthLimit;
  private final int windowSize;
  private int cyclicPos = -1;
  private int readPos;

  BinaryTreeMatcher(int bufferSize, int keepBefore, int keepAfter, int matchMaxLen, int keepExtra, int depthLimit) {
    super(bufferSize, keepBefore, keepAfter, matchMaxLen, keepExtra);
    this.hashChain = new HashChain(bufferSize);

    this.windowSize = (bufferSize + 1);
    this.hashPositions = new int[this.windowSize];
    // Starting at windowSize puts any stored position of 0 or less at least windowSize behind
    // readPos, so it fails the delta < windowSize checks.
    this.readPos = this.windowSize;

    this.matches = new LzMatchList(matchMaxLen - 1);
    this.depthLimit = (depthLimit > 0 ? depthLimit : 4 + matchMaxLen / 4);
  }

  private int advanceWindow() {
    int avail = movePosition(4, 4);
    if (avail == 0) {
      return avail;
    }

    // rebase positions before the counter overflows
    if (++this.readPos == Integer.MAX_VALUE) {
      // readPos drops back to windowSize. The stored positions get the same offset, so their
      // differences from readPos are kept.
      int normalizationOffset = Integer.MAX_VALUE - this.windowSize;

      this.hashChain.normalize(normalizationOffset);
      normalizeOffsets(this.hashPositions, normalizationOffset);

      this.readPos -= normalizationOffset;
    }

    if (++this.cyclicPos == this.windowSize) {
      this.cyclicPos = 0;
    }

    return avail;
  }

  @Override
  public LzMatchList getMatches()
  {
    this.matches.size = 0;

    int matchLenLimit = this.maxLength;
    int niceLenLimit = this.niceLength;
    int avail = advanceWindow();
    if (avail < matchLenLimit) {
      if (avail == 0) {
        return this.matches;
      }
      matchLenLimit = avail;
      if (niceLenLimit > avail) {
        niceLenLimit = avail;
      }
    }

    this.hashChain.hash(this.buffer, this.bufferPos);

    int delta2 = this.readPos - this.hashChain.firstMatchPos();
    int delta3 = this.readPos - this.hashChain.secondMatchPos();
    int currentMatch = this.hashChain.headPos();
    this.hashChain.update(this.readPos);

    this.hashPositions[this.cyclicPos] = currentMatch;

    int lenBest = 0;
    // Only the first byte is compared here. Distances are stored as delta minus one, so a
    // candidate 5 bytes back is stored as 4.
    if ((delta2 < this.windowSize) && (this.buffer[(this.bufferPos - delta2)] == this.buffer[this.bufferPos]))
    {
      lenBest = 2;
      this.matches.lengths[0] = 2;
      this.matches.distances[0] = (delta2 - 1);
      this.matches.size = 1;
    }

    if ((delta2 != delta3) && (delta3 < this.windowSize) && (this.buffer[(this.bufferPos - delta3)] == this.buffer[this.bufferPos]))
    {
      lenBest = 3;
      this.matches.distances[(this.matches.size++)] = (delta3 - 1);
      delta2 = delta3;
    }

    if (this.matches.size > 0) {
      // The extension resumes at lenBest, not at 0, so the bytes before lenBest are not compared
      // again.
      while ((lenBest < matchLenLimit) && (this.buffer[(this.bufferPos + lenBest - delta2)] == this.buffer[(this.bufferPos + lenBest)])) {
        lenBest++;
      }

      // The length is extended only for the last candidate found. An earlier length-2 entry keeps
      // length 2.
      this.matches.lengths[(this.matches.size - 1)] = lenBest;

      if (lenBest >= niceLenLimit) {
        return this.matches;
      }
    }

    // Raising lenBest to 3 means a chain candidate is recorded only with length 4 or more. Each
    // recorded length exceeds the one before it, so lengths in the list strictly increase.
    if (lenBest < 3) {
      lenBest = 3;
    }

    // follow the chain of earlier positions, at most depthLimit steps
    int depth = this.depthLimit;
    while (true) {
      int delta = this.readPos - currentMatch;
      if ((depth-- == 0) || (delta >= this.windowSize)) break;

      // Maps delta back from cyclicPos with wraparound: windowSize 10, cyclicPos 2 and delta 5
      // give slot 7.
      int slot = this.cyclicPos - delta + (delta > this.cyclicPos ? this.windowSize : 0);
      currentMatch = this.hashPositions[slot];

      // Cheap rejection. The byte at lenBest must match, or the candidate cannot be longer. The
      // first byte must match too, because the loop below skips it by starting len at 1.
      if ((this.buffer[(this.bufferPos + lenBest - delta)] != this.buffer[(this.bufferPos + lenBest)]) || (this.buffer[(this.bufferPos - delta)] != this.buffer[this.bufferPos])) {
        continue;
      }
      int len = 0;
      while ((++len < matchLenLimit) && (this.buffer[(this.bufferPos + len - delta)] == this.buffer[(this.bufferPos + len)]));

      if (len > lenBest) {
        lenBest = len;
        this.matches.lengths[this.matches.size] = len;
        this.matches.distances[(this.matches.size)] = (delta - 1);
        this.matches.size += 1;

        if (len >= niceLenLimit)
        {
          break;
        }
      }
    }
    return this.matches;
  }

  @Override
  public void skip(int count)
  {
    if (!assertionsDisabled) if (count < 0) throw new AssertionError();
    while (count-- > 0) {
      int avail = advanceWindow();
      if (avail != 0) {
        this.hashChain.hash(this.buffer, this.bufferPos);

        this.hashPositions[this.cyclicPos] = this.hashChain.headPos();
        this.hashChain.update(this.readPos);
      }
    }
  }

  static final boolean assertionsDisabled = !BinaryTreeMatcher.class
    .desiredAssertionStatus();
}
