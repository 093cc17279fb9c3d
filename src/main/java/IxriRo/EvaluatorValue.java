package IxriRo;

/**
 * A value in the SELECT evaluator (a constant, a column's value in a row, an aggregate's running
 * value): its Java value, its JDBC type and its comparison with another value.
 */
public interface EvaluatorValue {
  Object getValue();

  boolean isNull();

  /** The JDBC type (java.sql.Types) of the value. */
  int getSqlType();

  /** The NumericOps.ValueType code of the value's Java type. */
  int getTypeCode();

  /** Negative, zero or positive as this value is below, equal to or above other. */
  int compareTo(EvaluatorValue other, EvaluatorContext options);
}
