package IxriRo;

/**
 * A range column bound to its table's statistics (TableRowBounds.attach): a bound on it settles the
 * table's lower or upper bound column.
 */
public class CountedColumn extends RangeColumn {
  public CountedColumn(ColumnReference reference, RowSource source) {
    super(reference, source);
  }
}
