package IxriRo;

/**
 * A range column bound to its table's statistics (TableRowBounds.attach): a bound on it settles the
 * table's lower or upper bound column.
 */
public class BoundRangeColumn extends RangeColumn {
  public BoundRangeColumn(ColumnReference reference, RangeOptions source) {
    super(reference, source);
  }
}
