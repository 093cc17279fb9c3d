package IxriRo;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;

/**
 * _ROW_NUMBER_() in the formula tree: 1 for the first row it is evaluated on, then 2, 3 ...
 * (BIGINT).
 */
public class RowNumberFormula extends AbstractFormula {
  private long count;

  @Override
  public Object evaluate(FormulaEvaluationContext context, IResultSet rs) throws Exception {
    return ++count;
  }

  @Override
  public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception {
    return new ResultDataType(-5, 19, 19, 0);
  }

  @Override
  public boolean isConstant() throws Exception {
    return false;
  }
}
