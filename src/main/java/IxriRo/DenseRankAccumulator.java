package IxriRo;

/**
 * The accumulator of DENSE_RANK: each new group of peers takes the next number, with no gaps.
 */
public class DenseRankAccumulator extends RankAccumulator {
  @Override
  protected long nextRank() {
    return rank + 1;
  }
}
