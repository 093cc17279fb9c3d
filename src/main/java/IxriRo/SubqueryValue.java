package IxriRo;

import java.sql.Types;
import java.util.List;

/**
 * The value of a parenthesized list (ExpressionListNode, the right side of IN): its items'
 * values, in which IN looks a value up.
 */
public class SubqueryValue extends NumericResult {
  private final List<NumericValue> items;

  public SubqueryValue(List<NumericValue> items) {
    super(items, Types.OTHER);
    this.items = items;
  }

  /** Whether an item equals value; NULL matches only NULL (IS NOT DISTINCT FROM). */
  public boolean contains(NumericValue value, AggregateOptions options) {
    for (NumericValue item : items) {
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
}
