package IxriRo;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.MetaInfo;
import cdata.sql.SqlFormulaColumn;

import java.sql.Types;

/**
 * _ROW_NUMBER_() as an evaluator node: 1 for the first row it is evaluated on, then 2, 3 ...
 */
class RowNumberColumn extends FormulaColumnEvaluator {
  private long rowNumber;

  public RowNumberColumn(SqlFormulaColumn column, Expression source, ConditionHolder holder, FormulaEvaluationContext context) {
    super(column, source, column.getColumnName(), holder, context);
  }

  @Override
  protected EvaluatorValue evaluateFunction(EvaluatorRow set, MetaInfo meta, boolean raw) throws Exception {
    return new PlainEvaluatorValue(++rowNumber, Types.BIGINT);
  }
}
