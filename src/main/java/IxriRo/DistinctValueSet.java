package IxriRo;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * The distinct values an IN sub-query returned, in the order first read; values that compare
 * equal (as NumericResult does) are kept once.
 */
public class DistinctValueSet implements NumericValue {
  private final int dataType;
  private final ExtendedDataAccess source;
  private final LinkedHashSet<NumericValue> values = new LinkedHashSet<NumericValue>();
  private boolean nullRead;

  public DistinctValueSet(int dataType, ExtendedDataAccess source) {
    this.dataType = dataType;
    this.source = source;
  }

  /** Adds the value; false when an equal value is held already. */
  public boolean addValue(NumericValue value) {
    return values.add(value instanceof NumericResult ? value : new NumericResult(value.getValue(), value.getSqlType()));
  }

  public boolean contains(NumericValue value) {
    return values.contains(value instanceof NumericResult ? value : new NumericResult(value.getValue(), value.getSqlType()));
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

  public Collection<NumericValue> keySet() {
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
  public int compareTo(NumericValue other, AggregateOptions options) {
    return equals(other) ? 0 : 1;
  }
}
