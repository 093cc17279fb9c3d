package IxriRo;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.MetaInfo;
import cdata.sql.SqlFormulaColumn;

/**
 * A function of the current time as an evaluator node: it is evaluated once, and every row of
 * the query sees that one value.
 */
class CurrentTimeColumn extends FormulaColumnEvaluator {
  static final String[] FUNCTION_NAMES = {"GETDATE", "GETUTCDATE", "NOW", "CURRENT_TIMESTAMP"};
  private EvaluatorValue value;

  public CurrentTimeColumn(SqlFormulaColumn column, String functionName, Expression source, ConditionHolder holder, FormulaEvaluationContext context) {
    super(column, source, functionName, holder, context);
  }

  @Override
  protected EvaluatorValue evaluateFunction(EvaluatorRow set, MetaInfo meta, boolean raw) throws Exception {
    if (value == null) value = super.evaluateFunction(set, meta, raw);
    return value;
  }
}
