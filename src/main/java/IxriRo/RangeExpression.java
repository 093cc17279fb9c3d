package IxriRo;

/**
 * A column with the bounds that a condition puts on it.
 */
public class RangeExpression {
  private final RangeColumn column;
  private final RangeList bounds;

  public RangeExpression(RangeColumn column, RangeList bounds) {
    this.column = column;
    this.bounds = bounds;
  }

  public RangeColumn getColumn() {
    return column;
  }

  public RangeList getBounds() {
    return bounds;
  }

  @Override
  public String toString() {
    return column + " " + bounds;
  }
}
