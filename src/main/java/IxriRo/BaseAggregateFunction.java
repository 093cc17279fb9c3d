package IxriRo;

/**
 * An aggregate function (COUNT_BIG, MIN, AVG ...): its per-row evaluate only stands in for the
 * value; the engine aggregates through the value adapters. It takes one argument.
 */
public abstract class BaseAggregateFunction extends BaseFunction implements LocalAggregateFunction {
  private final boolean distinct;

  protected BaseAggregateFunction(String name, int dataType, boolean distinct) {
    super(name, dataType, 1, 1);
    this.distinct = distinct;
  }

  public boolean isDistinct() {
    return distinct;
  }

  @Override
  public boolean isAggregateFunction() {
    return true;
  }
}
