package IxriRo;

import cdata.sql.ITransformEvents;

/**
 * Two transform events in turn: the first's result goes to the second.
 */
public class ChainedTransformEvents implements ITransformEvents {
  private final ITransformEvents first;
  private final ITransformEvents second;

  public ChainedTransformEvents(ITransformEvents first, ITransformEvents second) {
    this.first = first;
    this.second = second;
  }

  public String transformColumnName(String name) {
    return second.transformColumnName(first.transformColumnName(name));
  }

  public boolean transformRow(Object[] values, long rowNumber) throws Exception {
    return first.transformRow(values, rowNumber) && second.transformRow(values, rowNumber);
  }
}
