package IxriRo;

/**
 * The running value of an aggregate in one evaluator cell: the value so far and how many input
 * values made it. duplicate gives a copy that goes on accumulating on its own.
 */
public class AggregateAccumulator implements EvaluatorValue, Cloneable {
  private Object value;
  private long count;

  public AggregateAccumulator() {
  }

  @Override
  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  @Override
  public boolean isNull() {
    return value == null;
  }

  /** No value was added yet. */
  public boolean isEmpty() {
    return count == 0;
  }

  /** Counts one more added value. */
  public void update() {
    count++;
  }

  public long getCount() {
    return count;
  }

  public void reset() {
    value = null;
    count = 0;
  }

  public AggregateAccumulator duplicate() {
    try {
      return (AggregateAccumulator) clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public int getSqlType() {
    return PlainEvaluatorValue.sqlTypeOf(value);
  }

  @Override
  public int getTypeCode() {
    return NumericOps.ValueType.of(value).getCode();
  }

  @Override
  public int compareTo(EvaluatorValue other, EvaluatorContext options) {
    return NumericOps.compare(value, other == null ? null : other.getValue(), options != null && options.isCaseInsensitive());
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
