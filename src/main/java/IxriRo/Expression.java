package IxriRo;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IFunction;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;

/**
 * A node of the formula tree that ExpressionConverter builds from a SQL expression: evaluated per
 * row of a result set.
 */
public interface Expression {
  Object evaluate(FormulaEvaluationContext context, IResultSet rs) throws Exception;

  ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception;

  default ResultDataType getResultType(FormulaEvaluationContext context) throws Exception {
    return getResultDataType(context);
  }

  /** The SQL function the node calls; null for other nodes. */
  IFunction getFunction(FormulaEvaluationContext context) throws Exception;

  boolean isAggregate() throws Exception;

  /** True when the value does not depend on the row. */
  boolean isConstant() throws Exception;
}
