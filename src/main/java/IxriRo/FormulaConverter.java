package IxriRo;

import cdata.sql.SqlExpression;

/**
 * Turns a SQL expression into the formula tree the engine evaluates (ExpressionConverter).
 */
public interface FormulaConverter {
  Expression convert(SqlExpression source) throws Exception;

  default Expression resolve(SqlExpression source) throws Exception {
    return convert(source);
  }

  default Expression createExpression(SqlExpression source) throws Exception {
    return convert(source);
  }
}
