package IxriRo;

/**
 * How far a pushdown range may be used, weakest first: not at all, to carry a value from one
 * column to another, or fully (an equality join that also makes the columns equivalent).
 */
public enum RangeMode {
  Inactive, ValuePropagation, Optimized
}
