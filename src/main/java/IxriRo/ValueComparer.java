package IxriRo;

import cdata.sql.ComparisonType;
import cdata.sql.IValueComparer;

import java.math.BigDecimal;

/**
 * Compares two values of the engine in three-valued logic: the result is a Boolean, or null
 * (unknown) when a side is NULL, except for IS, IS NOT and IS [NOT] DISTINCT FROM, where NULL is a
 * value. Numbers compare by value, also against numeric text; dates as dates; other values as
 * text, case-insensitively unless caseSensitive.
 */
public class ValueComparer implements IValueComparer {
  private final boolean caseSensitive;

  public ValueComparer(boolean caseSensitive) {
    this.caseSensitive = caseSensitive;
  }

  @Override
  public Object compare(Object left, Object right, ComparisonType type) throws Exception {
    switch (type) {
      case TRUE: return Boolean.TRUE;
      case FALSE: return Boolean.FALSE;
      case IS:
      case NOT_DISTINCT_FROM:
        return left == null || right == null ? Boolean.valueOf(left == right) : Boolean.valueOf(order(left, right) == 0);
      case IS_NOT:
      case DISTINCT_FROM:
        return left == null || right == null ? Boolean.valueOf(left != right) : Boolean.valueOf(order(left, right) != 0);
      default:
        break;
    }
    if (left == null || right == null) return null;
    switch (type) {
      case EQUAL: case IN: return order(left, right) == 0;
      case NOT_EQUAL: case NOT_IN: return order(left, right) != 0;
      case BIGGER: return order(left, right) > 0;
      case BIGGER_EQUAL: return order(left, right) >= 0;
      case SMALLER: return order(left, right) < 0;
      case SMALLER_EQUAL: return order(left, right) <= 0;
      case LIKE: return StringUtils.matchesLike(text(right), text(left));
      case CONTAINS: return caseSensitive ? text(left).contains(text(right)) : text(left).toLowerCase().contains(text(right).toLowerCase());
      default: throw new CodedException("compare", "The comparison " + type + " is not supported here.");
    }
  }

  /** The order of two non-null values: negative, 0 or positive. */
  public int order(Object left, Object right) {
    BigDecimal l = number(left);
    BigDecimal r = number(right);
    if (l != null && r != null && (left instanceof Number || left instanceof Boolean || right instanceof Number || right instanceof Boolean)) {
      return l.compareTo(r);
    }
    if (left instanceof DateTimeValue || right instanceof DateTimeValue) {
      try {
        return date(left).compareTo(date(right));
      } catch (RuntimeException e) {
        // not both dates: compare the text
      }
    }
    if (left instanceof Boolean || right instanceof Boolean) {
      return Boolean.compare(StringUtils.toBoolean(text(left), false), StringUtils.toBoolean(text(right), false));
    }
    return caseSensitive ? text(left).compareTo(text(right)) : text(left).compareToIgnoreCase(text(right));
  }

  private static BigDecimal number(Object v) {
    if (v instanceof BigDecimal) return (BigDecimal) v;
    if (v instanceof Boolean) return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
    if (v instanceof Double || v instanceof Float) return BigDecimal.valueOf(((Number) v).doubleValue());
    if (v instanceof Number) return BigDecimal.valueOf(((Number) v).longValue());
    if (v instanceof String) {
      try {
        return new BigDecimal(((String) v).trim());
      } catch (NumberFormatException e) {
        return null;
      }
    }
    return null;
  }

  private static DateTimeValue date(Object v) {
    return v instanceof DateTimeValue ? (DateTimeValue) v : DateTimeValue.parse(text(v));
  }

  private static String text(Object v) {
    return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
  }
}
