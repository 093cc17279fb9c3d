package IxriRo;

import java.util.List;

/**
 * The PARTITION BY values of a row. Keys with equal values (text compared as the options say)
 * are equal, so they find the same partition.
 */
public class PartitionKey implements EvaluatorValue {
  private final List<EvaluatorValue> values;
  private final EvaluatorContext options;
  private boolean lookup;

  public PartitionKey(List<EvaluatorValue> values, EvaluatorContext options) {
    this.values = values;
    this.options = options;
  }

  /** Marks the key as used to find a partition rather than to be stored. */
  public void setLookup(boolean lookup) {
    this.lookup = lookup;
  }

  public boolean isLookup() {
    return lookup;
  }

  public List<EvaluatorValue> getValues() {
    return values;
  }

  private boolean caseInsensitive() {
    return options != null && options.isCaseInsensitive();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof PartitionKey)) return false;
    List<EvaluatorValue> other = ((PartitionKey) o).values;
    if (other.size() != values.size()) return false;
    for (int i = 0; i < values.size(); i++) {
      if (NumericOps.compare(values.get(i).getValue(), other.get(i).getValue(), caseInsensitive()) != 0) return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int h = 1;
    for (EvaluatorValue v : values) {
      Object o = v.getValue();
      int vh = o == null ? 0 : NumericOps.ValueType.of(o).isNumeric() ? NumericOps.toDecimal(o).stripTrailingZeros().hashCode()
          : caseInsensitive() ? o.toString().toLowerCase().hashCode() : o.hashCode();
      h = 31 * h + vh;
    }
    return h;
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
    return equals(other) ? 0 : Integer.compare(hashCode(), other.hashCode());
  }
}
