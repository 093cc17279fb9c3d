package IxriRo;

import cdata.sql.SqlExpression;

/**
 * An operand that stands for SQL expressions (a row value such as (a, b)), so a comparison on it
 * can be pushed to the source as SQL text.
 */
public interface ExpressionOperand {
  /** The operand's expressions; null when one of them has no SQL form. */
  SqlExpression[] toExpressions(QueryTracer tracer) throws Exception;
}
