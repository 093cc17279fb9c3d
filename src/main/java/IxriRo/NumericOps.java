package IxriRo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

/**
 * Arithmetic and ordering of evaluator values (EvaluatorValue): the running sums, means and
 * comparisons of the aggregate adapters.
 */
public final class NumericOps {
  private NumericOps() {
  }

  /** The Java type of a value, widest last among the numeric ones. */
  public enum ValueType {
    NULL(0), BOOLEAN(1), BYTE(2), SHORT(3), INT(4), LONG(5), FLOAT(6), DOUBLE(7), BIGINTEGER(8), DECIMAL(9), STRING(10), DATETIME(11), OTHER(12);

    private final int code;

    ValueType(int code) {
      this.code = code;
    }

    public int getCode() {
      return code;
    }

    public boolean isNumeric() {
      return code >= BYTE.code && code <= DECIMAL.code;
    }

    public static ValueType of(Object value) {
      if (value == null) return NULL;
      if (value instanceof Boolean) return BOOLEAN;
      if (value instanceof Byte) return BYTE;
      if (value instanceof Short) return SHORT;
      if (value instanceof Integer) return INT;
      if (value instanceof Long) return LONG;
      if (value instanceof Float) return FLOAT;
      if (value instanceof Double) return DOUBLE;
      if (value instanceof BigInteger) return BIGINTEGER;
      if (value instanceof BigDecimal) return DECIMAL;
      if (value instanceof String) return STRING;
      if (value instanceof java.util.Date || value instanceof DateTimeValue) return DATETIME;
      return OTHER;
    }
  }

  static BigDecimal toDecimal(Object value) {
    if (value instanceof BigDecimal) return (BigDecimal) value;
    if (value instanceof BigInteger) return new BigDecimal((BigInteger) value);
    if (value instanceof Double || value instanceof Float) return BigDecimal.valueOf(((Number) value).doubleValue());
    if (value instanceof Number) return BigDecimal.valueOf(((Number) value).longValue());
    if (value instanceof Boolean) return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
    return new BigDecimal(value.toString().trim());
  }

  /**
   * a op b in the wider of both types: integers stay exact in long (BigDecimal on overflow),
   * doubles stay double, anything else is BigDecimal. NULL on either side gives NULL.
   */
  private static EvaluatorValue apply(EvaluatorValue a, EvaluatorValue b, char op) {
    if (a == null || b == null || a.isNull() || b.isNull()) return ConstantValues.NULL_VALUE;
    Object x = a.getValue();
    Object y = b.getValue();
    ValueType tx = ValueType.of(x), ty = ValueType.of(y);
    ValueType wide = tx.getCode() >= ty.getCode() ? tx : ty;
    if (wide.getCode() <= ValueType.LONG.getCode() && op != '/') {
      long l = toDecimal(x).longValue(), r = toDecimal(y).longValue();
      try {
        long v = op == '+' ? Math.addExact(l, r) : op == '-' ? Math.subtractExact(l, r) : Math.multiplyExact(l, r);
        return new PlainEvaluatorValue(v);
      } catch (ArithmeticException overflow) {
        wide = ValueType.DECIMAL;
      }
    }
    if (wide == ValueType.DOUBLE || wide == ValueType.FLOAT) {
      double l = ((Number) x).doubleValue(), r = ((Number) y).doubleValue();
      return new PlainEvaluatorValue(op == '+' ? l + r : op == '-' ? l - r : op == '*' ? l * r : l / r);
    }
    BigDecimal l = toDecimal(x), r = toDecimal(y);
    return new PlainEvaluatorValue(op == '+' ? l.add(r) : op == '-' ? l.subtract(r) : op == '*' ? l.multiply(r) : l.divide(r, MathContext.DECIMAL128));
  }

  public static EvaluatorValue add(EvaluatorValue a, EvaluatorValue b, Object context) {
    return apply(a, b, '+');
  }

  public static EvaluatorValue subtract(EvaluatorValue a, EvaluatorValue b, Object context) {
    return apply(a, b, '-');
  }

  /** a divided by a row count; integers divide as decimals. */
  public static EvaluatorValue divide(EvaluatorValue a, long count) {
    if (a == null || a.isNull()) return ConstantValues.NULL_VALUE;
    if (a.getValue() instanceof Double || a.getValue() instanceof Float) {
      return new PlainEvaluatorValue(((Number) a.getValue()).doubleValue() / count);
    }
    return new PlainEvaluatorValue(toDecimal(a.getValue()).divide(BigDecimal.valueOf(count), MathContext.DECIMAL128));
  }

  /** The running sum of an accumulator and a value, given as the target JDBC type. */
  public static EvaluatorValue combine(EvaluatorValue running, EvaluatorValue value, int targetType) {
    EvaluatorValue sum = apply(running, value, '+');
    if (sum.isNull()) return sum;
    switch (targetType) {
      case java.sql.Types.DOUBLE:
      case java.sql.Types.FLOAT:
      case java.sql.Types.REAL:
        return new PlainEvaluatorValue(((Number) sum.getValue()).doubleValue());
      case java.sql.Types.DECIMAL:
      case java.sql.Types.NUMERIC:
        return new PlainEvaluatorValue(toDecimal(sum.getValue()));
      default:
        return sum;
    }
  }

  /**
   * Orders two values: NULL first, numbers by value whatever their Java types, strings (case
   * insensitive when asked), then any Comparable of the same class.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static int compare(Object x, Object y, boolean caseInsensitive) {
    if (x == null || y == null) return x == null ? (y == null ? 0 : -1) : 1;
    ValueType tx = ValueType.of(x), ty = ValueType.of(y);
    if (tx.isNumeric() && ty.isNumeric() || tx.isNumeric() && ty == ValueType.BOOLEAN || ty.isNumeric() && tx == ValueType.BOOLEAN) {
      if (tx.getCode() <= ValueType.LONG.getCode() && ty.getCode() <= ValueType.LONG.getCode() && tx != ValueType.BOOLEAN && ty != ValueType.BOOLEAN) {
        return Long.compare(((Number) x).longValue(), ((Number) y).longValue());
      }
      return toDecimal(x).compareTo(toDecimal(y));
    }
    if (tx.isNumeric() && ty == ValueType.STRING || ty.isNumeric() && tx == ValueType.STRING) {
      try {
        return toDecimal(x).compareTo(toDecimal(y));
      } catch (NumberFormatException notNumber) {
        // compared as text below
      }
    }
    if (x instanceof String || y instanceof String || x.getClass() != y.getClass() || !(x instanceof Comparable)) {
      String a = x.toString(), b = y.toString();
      return caseInsensitive ? a.compareToIgnoreCase(b) : a.compareTo(b);
    }
    return ((Comparable) x).compareTo(y);
  }
}
