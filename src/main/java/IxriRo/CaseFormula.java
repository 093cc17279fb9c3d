package IxriRo;

import cdata.sql.ComparisonType;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;
import cdata.sql.SqlFormulaColumn;

import java.util.List;

/**
 * CASE [compare] WHEN .. THEN .. [ELSE ..] END: with a compare expression the first WHEN equal to
 * it wins, else the first true WHEN; without a match the ELSE, or NULL. The result has the type of
 * the first THEN.
 */
public class CaseFormula extends AbstractFormula {
  private final SqlFormulaColumn column;
  private final Expression compare;
  private final List<WhenClause> whens;
  private final WhenClause elseClause;

  public CaseFormula(SqlFormulaColumn column, Expression compare, List<WhenClause> whens, WhenClause elseClause) {
    this.column = column;
    this.compare = compare;
    this.whens = whens;
    this.elseClause = elseClause;
  }

  @Override
  public Object evaluate(FormulaEvaluationContext context, IResultSet rs) throws Exception {
    Object value = compare == null ? null : compare.evaluate(context, rs);
    for (WhenClause w : whens) {
      Object c = w.getCondition().evaluate(context, rs);
      boolean hit = compare == null ? Boolean.TRUE.equals(ConditionFormula.truth(c))
          : Boolean.TRUE.equals(context.getComparer().compare(value, c, ComparisonType.EQUAL));
      if (hit) return w.getResult().evaluate(context, rs);
    }
    return elseClause == null ? null : elseClause.getResult().evaluate(context, rs);
  }

  @Override
  public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception {
    if (!whens.isEmpty()) return whens.get(0).getResult().getResultDataType(context);
    return elseClause == null ? new ResultDataType(12, 0, 0, 0) : elseClause.getResult().getResultDataType(context);
  }

  @Override
  public boolean isConstant() throws Exception {
    if (compare != null && !compare.isConstant()) return false;
    for (WhenClause w : whens) {
      if (!w.getCondition().isConstant() || !w.getResult().isConstant()) return false;
    }
    return elseClause == null || elseClause.getResult().isConstant();
  }
}
