package IxriRo;

/**
 * The accumulator of RANK (RankAdapter): fed once a row in sort order, it counts the rows
 * of the partition and gives each row the number of the first row of its peers.
 */
public class RankAccumulator extends AggregateAccumulator {
  protected long rank;

  /**
   * One more row: compare is 0 for a peer of the previous row; partitionStart marks a partition's
   * first row; partitionRows is the partition's row count.
   */
  public void setWindow(int compare, boolean partitionStart, int partitionRows) {
    if (partitionStart) reset();
    update();
    if (partitionStart || compare != 0 || rank == 0) rank = nextRank();
    setValue(rank);
  }

  /** The rank of a row that starts a new group of peers. */
  protected long nextRank() {
    return getCount();
  }

  @Override
  public void reset() {
    super.reset();
    rank = 0;
  }
}
