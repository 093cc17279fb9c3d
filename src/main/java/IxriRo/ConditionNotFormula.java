package IxriRo;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;

/**
 * NOT of a condition; NOT NULL stays NULL (unknown).
 */
public class ConditionNotFormula extends AbstractFormula {
  private final Expression condition;

  public ConditionNotFormula(Expression condition) {
    this.condition = condition;
  }

  @Override
  public Object evaluate(FormulaEvaluationContext context, IResultSet rs) throws Exception {
    Boolean b = ConditionFormula.truth(condition.evaluate(context, rs));
    return b == null ? null : Boolean.valueOf(!b);
  }

  @Override
  public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception {
    return ResultDataType.BOOLEAN;
  }

  @Override
  public boolean isConstant() throws Exception {
    return condition.isConstant();
  }
}
