package IxriRo;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;
import cdata.sql.SqlLogicalOperator;

/**
 * AND / OR of two conditions in three-valued logic: NULL is unknown.
 */
public class ConditionFormula extends AbstractFormula {
  private final Expression left;
  private final SqlLogicalOperator operator;
  private final Expression right;

  public ConditionFormula(Expression left, SqlLogicalOperator operator, Expression right) {
    this.left = left;
    this.operator = operator;
    this.right = right;
  }

  /** A condition value as TRUE, FALSE or null (unknown); numbers are true when not 0. */
  static Boolean truth(Object value) {
    if (value == null) return null;
    if (value instanceof Boolean) return (Boolean) value;
    if (value instanceof Number) return ((Number) value).doubleValue() != 0;
    return StringUtils.toBoolean(value.toString(), false);
  }

  @Override
  public Object evaluate(FormulaEvaluationContext context, IResultSet rs) throws Exception {
    Boolean l = truth(left.evaluate(context, rs));
    boolean or = operator == SqlLogicalOperator.Or;
    if (l != null && l == or) return l;
    Boolean r = right == null ? l : truth(right.evaluate(context, rs));
    if (r != null && r == or) return r;
    return l == null || r == null ? null : Boolean.valueOf(!or);
  }

  @Override
  public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception {
    return ResultDataType.BOOLEAN;
  }

  @Override
  public boolean isConstant() throws Exception {
    return left.isConstant() && (right == null || right.isConstant());
  }
}
