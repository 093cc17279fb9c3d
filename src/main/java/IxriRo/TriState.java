package IxriRo;

import java.sql.Types;

/**
 * SQL's three-valued logic as engine values: TRUE, FALSE and UNKNOWN (a NULL boolean). and/or
 * follow SQL: FALSE decides an AND and TRUE decides an OR, whatever the other side; otherwise an
 * UNKNOWN side makes the result UNKNOWN. The results are always these three instances.
 */
public final class TriState implements EvaluatorValue {
  public static final TriState TRUE = new TriState(Boolean.TRUE);
  public static final TriState FALSE = new TriState(Boolean.FALSE);
  public static final TriState UNKNOWN = new TriState(null);

  private final Boolean value;

  private TriState(Boolean value) {
    this.value = value;
  }

  /** The truth of an engine value: NULL is UNKNOWN, a number is TRUE unless zero, text is TRUE for "true". */
  public static TriState of(EvaluatorValue v) {
    if (v instanceof TriState) return (TriState) v;
    Object o = v == null || v.isNull() ? null : v.getValue();
    if (o == null) return UNKNOWN;
    if (o instanceof Boolean) return (Boolean) o ? TRUE : FALSE;
    if (o instanceof Number) return ((Number) o).doubleValue() != 0 ? TRUE : FALSE;
    return "true".equalsIgnoreCase(o.toString().trim()) || "1".equals(o.toString().trim()) ? TRUE : FALSE;
  }

  public static EvaluatorValue and(EvaluatorValue a, EvaluatorValue b) {
    TriState x = of(a), y = of(b);
    if (x == FALSE || y == FALSE) return FALSE;
    return x == UNKNOWN || y == UNKNOWN ? UNKNOWN : TRUE;
  }

  public static EvaluatorValue or(EvaluatorValue a, EvaluatorValue b) {
    TriState x = of(a), y = of(b);
    if (x == TRUE || y == TRUE) return TRUE;
    return x == UNKNOWN || y == UNKNOWN ? UNKNOWN : FALSE;
  }

  @Override
  public Object getValue() {
    return value;
  }

  @Override
  public boolean isNull() {
    return value == null;
  }

  @Override
  public int getSqlType() {
    return Types.BOOLEAN;
  }

  @Override
  public int getTypeCode() {
    return Types.BOOLEAN;
  }

  /** UNKNOWN sorts first, then FALSE, then TRUE. */
  @Override
  public int compareTo(EvaluatorValue other, EvaluatorContext options) {
    Boolean o = of(other).value;
    if (value == null || o == null) return value == o ? 0 : value == null ? -1 : 1;
    return value.compareTo(o);
  }

  @Override
  public String toString() {
    return value == null ? "UNKNOWN" : value.toString().toUpperCase();
  }
}
