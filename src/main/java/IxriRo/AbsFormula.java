package IxriRo;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;
import cdata.sql.SqlFormulaColumn;

import java.math.BigDecimal;
import java.util.List;

/**
 * ABS(number) in the formula tree: the absolute value in the argument's own type (text as DOUBLE);
 * NULL stays NULL.
 */
public class AbsFormula extends FunctionFormulaColumn {
  public AbsFormula(SqlFormulaColumn column, List<Expression> params) {
    super(column, "ABS", params);
  }

  @Override
  public Object evaluate(FormulaEvaluationContext context, IResultSet rs) throws Exception {
    if (getArgCount() != 1) throw FunctionErrors.create("ABS", "You must set one parameter.");
    Object v = getArg(0).evaluate(context, rs);
    if (v == null) return null;
    if (v instanceof Integer) return Math.abs((Integer) v);
    if (v instanceof Long) return Math.abs((Long) v);
    if (v instanceof Short) return (short) Math.abs((Short) v);
    if (v instanceof Float) return Math.abs((Float) v);
    if (v instanceof BigDecimal) return ((BigDecimal) v).abs();
    return Math.abs(context.getConverter().getValueAsDouble(v, 0));
  }

  @Override
  public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception {
    ResultDataType t = getArg(0).getResultDataType(context);
    return t.DataType == 12 || t.DataType == 1 ? new ResultDataType(8, 15, 15, 0) : t;
  }
}
