package IxriRo;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;
import cdata.sql.SqlIntervalExpression;

/**
 * INTERVAL [sign] value field: the signed count of the interval's start field, as DOUBLE.
 */
public class IntervalFormula extends AbstractFormula {
  private final SqlIntervalExpression interval;

  public IntervalFormula(SqlIntervalExpression interval) {
    this.interval = interval;
  }

  @Override
  public Object evaluate(FormulaEvaluationContext context, IResultSet rs) throws Exception {
    Object v = interval.getIvValue() == null ? null : interval.getIvValue().evaluate().getValueAsObject();
    if (v == null) return null;
    double d = context.getConverter().getValueAsDouble(v, 0);
    return "-".equals(interval.getSign()) ? -d : d;
  }

  @Override
  public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception {
    return new ResultDataType(8, 15, 15, 0);
  }

  @Override
  public boolean isConstant() throws Exception {
    return true;
  }
}
