package IxriRo;

import cdata.sql.ComparisonType;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;
import cdata.sql.SqlFormulaColumn;

import java.util.List;

/**
 * GREATEST(v1, v2, ...): the largest argument; NULL when any argument is NULL. LeastFunction is
 * the smallest. The result has the type of the first argument.
 */
public class GreatestFunction extends FunctionFormulaColumn {
  private final ComparisonType better;

  public GreatestFunction(SqlFormulaColumn column, List<Expression> params) {
    this(column, "GREATEST", params, ComparisonType.BIGGER);
  }

  protected GreatestFunction(SqlFormulaColumn column, String name, List<Expression> params, ComparisonType better) {
    super(column, name, params);
    this.better = better;
  }

  @Override
  public Object evaluate(FormulaEvaluationContext context, IResultSet rs) throws Exception {
    Object best = null;
    for (int i = 0; i < getArgCount(); i++) {
      Object v = getArg(i).evaluate(context, rs);
      if (v == null) return null;
      if (best == null || Boolean.TRUE.equals(context.getComparer().compare(v, best, better))) best = v;
    }
    return best;
  }

  @Override
  public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception {
    return getArg(0).getResultDataType(context);
  }
}
