package IxriRo;

import java.sql.Types;

/**
 * A plain evaluator value: a Java value with its JDBC type.
 */
public class PlainEvaluatorValue implements EvaluatorValue {
  private final Object value;
  private final int sqlType;

  public PlainEvaluatorValue(Object value) {
    this(value, sqlTypeOf(value));
  }

  public PlainEvaluatorValue(Object value, int sqlType) {
    this.value = value;
    this.sqlType = sqlType;
  }

  /** settings: the reader's value options; the value is kept as read. */
  public PlainEvaluatorValue(Object value, int sqlType, Object settings) {
    this(value, sqlType);
  }

  static int sqlTypeOf(Object value) {
    switch (NumericOps.ValueType.of(value)) {
      case BOOLEAN: return Types.BOOLEAN;
      case BYTE: return Types.TINYINT;
      case SHORT: return Types.SMALLINT;
      case INT: return Types.INTEGER;
      case LONG: return Types.BIGINT;
      case FLOAT: return Types.REAL;
      case DOUBLE: return Types.DOUBLE;
      case BIGINTEGER:
      case DECIMAL: return Types.DECIMAL;
      case STRING: return Types.VARCHAR;
      case DATETIME: return Types.TIMESTAMP;
      case NULL: return Types.NULL;
      default: return Types.OTHER;
    }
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
    return sqlType;
  }

  @Override
  public int getTypeCode() {
    return NumericOps.ValueType.of(value).getCode();
  }

  @Override
  public int compareTo(EvaluatorValue other, EvaluatorContext options) {
    return NumericOps.compare(value, other == null ? null : other.getValue(), options != null && options.isCaseInsensitive());
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof EvaluatorValue)) return false;
    Object v = ((EvaluatorValue) o).getValue();
    return value == null ? v == null : v != null && NumericOps.compare(value, v, false) == 0;
  }

  @Override
  public int hashCode() {
    if (value == null) return 0;
    if (NumericOps.ValueType.of(value).isNumeric()) return NumericOps.toDecimal(value).stripTrailingZeros().hashCode();
    return value.hashCode();
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
