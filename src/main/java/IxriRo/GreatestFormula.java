package IxriRo;

import cdata.sql.ComparisonType;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.FunctionEvaluationContext;
import cdata.sql.IResultSet;
import cdata.sql.IValueComparer;
import cdata.sql.ResultDataType;
import cdata.sql.SqlFormulaColumn;

import java.util.List;

/**
 * GREATEST(v1, v2, ...): the largest argument; NULL when any argument is NULL. LeastFormula is
 * the smallest. The result has the type of the first argument.
 */
public class GreatestFormula extends FunctionFormulaColumn {
  private final ComparisonType better;

  public GreatestFormula(SqlFormulaColumn column, List<Expression> params) {
    this(column, "GREATEST", params, ComparisonType.BIGGER);
  }

  protected GreatestFormula(SqlFormulaColumn column, String name, List<Expression> params, ComparisonType better) {
    super(column, name, params);
    this.better = better;
  }

  @Override
  public Object evaluate(FormulaEvaluationContext context, IResultSet rs) throws Exception {
    Object[] values = new Object[getArgCount()];
    for (int i = 0; i < values.length; i++) values[i] = getArg(i).evaluate(context, rs);
    return pick(context.getComparer(), values, better);
  }

  static Object pick(IValueComparer comparer, Object[] values, ComparisonType better) throws Exception {
    Object best = null;
    for (Object v : values) {
      if (v == null) return null;
      if (best == null || Boolean.TRUE.equals(comparer.compare(v, best, better))) best = v;
    }
    return best;
  }

  @Override
  public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception {
    return getArg(0).getResultDataType(context);
  }

  /** GREATEST or LEAST as the registry holds it: the engine's nodes call it with the argument values. */
  static class Values extends BaseFunction {
    private final ComparisonType better;

    Values(String name, ComparisonType better) {
      super(name, -99, 1, 255);
      this.better = better;
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
      checkArguments(args);
      return pick(context.getComparer(), args, better);
    }
  }
}
