package IxriRo;

import cdata.sql.ComparisonType;

/**
 * One bound of a range: the range's column compared with value (a column or a constant) by the
 * comparison, usable as far as mode says.
 */
public class RangeBound {
  private final RangeColumn value;
  private final ComparisonType comparisonType;
  private final RangeMode mode;

  public RangeBound(RangeColumn value, ComparisonType comparisonType, RangeMode mode) {
    this.value = value;
    this.comparisonType = comparisonType;
    this.mode = mode;
  }

  public RangeColumn getValue() {
    return value;
  }

  public ComparisonType getComparisonType() {
    return comparisonType;
  }

  public RangeMode getMode() {
    return mode;
  }

  @Override
  public String toString() {
    return comparisonType + " " + value;
  }
}
