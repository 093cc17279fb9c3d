package IxriRo;

import java.util.List;

/**
 * A join whose table is read in the order of the master table's key (the slave columns matching
 * it), so its rows meet the current row's key in order.
 */
public class MergeJoinStrategy extends JoinStrategy {
  private final List<ColumnReference> mergeColumns;

  public MergeJoinStrategy(List<ColumnReference> mergeColumns, JoinHandler handler) {
    super(handler);
    this.mergeColumns = mergeColumns;
  }

  public List<ColumnReference> getMergeColumns() {
    return mergeColumns;
  }
}
