package IxriRo;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * The distinct values an IN sub-query returned, in the order first read; values that compare
 * equal (as PlainEvaluatorValue does) are kept once.
 */
public class DistinctValueSet implements EvaluatorValue {
  private final int dataType;
  private final ExtendedDataAccess source;
  private final LinkedHashSet<EvaluatorValue> values = new LinkedHashSet<EvaluatorValue>();
  private boolean nullRead;

  public DistinctValueSet(int dataType, ExtendedDataAccess source) {
    this.dataType = dataType;
    this.source = source;
  }

  /** Adds the value; false when an equal value is held already. */
  public boolean addValue(EvaluatorValue value) {
    return values.add(value instanceof PlainEvaluatorValue ? value : new PlainEvaluatorValue(value.getValue(), value.getSqlType()));
  }

  public boolean contains(EvaluatorValue value) {
    return values.contains(value instanceof PlainEvaluatorValue ? value : new PlainEvaluatorValue(value.getValue(), value.getSqlType()));
  }

  /** The sub-query returned a NULL that the set doesn't hold (IN leaves NULLs out). */
  public void addNull() {
    nullRead = true;
  }

  public boolean hasNull() {
    return nullRead;
  }

  public int size() {
    return values.size();
  }

  public Collection<EvaluatorValue> keySet() {
    return values;
  }

  @Override
  public Object getValue() {
    return values;
  }

  @Override
  public boolean isNull() {
    return false;
  }

  @Override
  public int getSqlType() {
    return dataType;
  }

  @Override
  public int getTypeCode() {
    return NumericOps.ValueType.OTHER.getCode();
  }

  @Override
  public int compareTo(EvaluatorValue other, EvaluatorContext options) {
    return equals(other) ? 0 : 1;
  }
}
