package IxriRo;

import java.sql.Types;
import java.util.List;

/**
 * The value of a parenthesized list (ExpressionListNode, the right side of IN): its items'
 * values, in which IN looks a value up.
 */
public class ValueListResult extends PlainEvaluatorValue {
  private final List<EvaluatorValue> items;

  public ValueListResult(List<EvaluatorValue> items) {
    super(items, Types.OTHER);
    this.items = items;
  }

  /** Whether an item equals value; NULL matches only NULL (IS NOT DISTINCT FROM). */
  public boolean contains(EvaluatorValue value, EvaluatorContext options) {
    for (EvaluatorValue item : items) {
      if (item.isNull() || value.isNull()) {
        if (item.isNull() && value.isNull()) return true;
        continue;
      }
      try {
        if (value.compareTo(item, options) == 0) return true;
      } catch (Exception notComparable) {
        // values that cannot be compared are not equal
      }
    }
    return false;
  }

  /** This row value against another of as many items, as SQL compares them: FALSE when two values differ, else UNKNOWN when a value is NULL. */
  public TriState matches(ValueListResult row, EvaluatorContext options) {
    TriState result = TriState.TRUE;
    for (int i = 0; i < items.size(); i++) {
      EvaluatorValue a = items.get(i), b = row.items.get(i);
      if (a.isNull() || b.isNull()) {
        result = TriState.UNKNOWN;
        continue;
      }
      try {
        if (a.compareTo(b, options) != 0) return TriState.FALSE;
      } catch (Exception notComparable) {
        return TriState.FALSE;
      }
    }
    return result;
  }
}
