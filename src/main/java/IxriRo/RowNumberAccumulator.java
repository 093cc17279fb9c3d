package IxriRo;

/**
 * The accumulator of ROW_NUMBER (RowNumberAdapter): peers or not, each row takes the next number.
 */
public class RowNumberAccumulator extends RankAccumulator {
  @Override
  protected long nextRank() {
    return getCount();
  }

  @Override
  public void setWindow(int compare, boolean partitionStart, int partitionRows) {
    super.setWindow(1, partitionStart, partitionRows);
  }
}
