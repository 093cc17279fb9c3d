package IxriRo;

import java.util.List;

/**
 * The ORDER BY values of a row with their directions: ascending or descending, NULLs first or
 * last.
 */
public class SortKey implements EvaluatorValue {
  private final List<EvaluatorValue> values;
  private final boolean[] descending;
  private final boolean[] nullsFirst;
  private boolean comparing;

  public SortKey(List<EvaluatorValue> values, boolean[] descending, boolean[] nullsFirst) {
    this.values = values;
    this.descending = descending;
    this.nullsFirst = nullsFirst;
  }

  /** Marks the key as being compared with a neighbour (peer detection) rather than sorted. */
  public void setComparing(boolean comparing) {
    this.comparing = comparing;
  }

  public boolean isComparing() {
    return comparing;
  }

  /** Negative, zero or positive as this key sorts before, with or after other. */
  public int compareWith(SortKey other, EvaluatorContext options) {
    boolean ci = options != null && options.isCaseInsensitive();
    for (int i = 0; i < values.size(); i++) {
      Object a = values.get(i).getValue(), b = other.values.get(i).getValue();
      int c;
      if (a == null || b == null) {
        c = a == b ? 0 : (a == null) == nullsFirst[i] ? -1 : 1;
      } else {
        c = NumericOps.compare(a, b, ci);
        if (descending[i]) c = -c;
      }
      if (c != 0) return c;
    }
    return 0;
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
    return java.sql.Types.OTHER;
  }

  @Override
  public int getTypeCode() {
    return NumericOps.ValueType.OTHER.getCode();
  }

  @Override
  public int compareTo(EvaluatorValue other, EvaluatorContext options) {
    return compareWith((SortKey) other, options);
  }
}
