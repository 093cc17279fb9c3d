package IxriRo;

import cdata.sql.SqlFormulaColumn;

/**
 * DISTINCT over a select item: the item's value, marked so the rows are made distinct.
 */
public class DistinctNode extends BaseNode {
  public DistinctNode(SqlFormulaColumn column, ConditionHolder parent) {
    super(column.getColumnName(), parent);
  }

  @Override
  public boolean isDistinct() {
    return true;
  }

  @Override
  public EvaluatorValue evaluate(EvaluatorRow row) throws Exception {
    ConditionNode item = getLeft();
    return item == null ? ConstantValues.NULL_VALUE : item.getValue(row);
  }
}
