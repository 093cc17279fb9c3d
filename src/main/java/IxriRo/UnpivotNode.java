package IxriRo;

import cdata.sql.SqlFormulaColumn;

/**
 * The UNPIVOT marker column (_@@@UNPIVOT@@@_) of a table with an UNPIVOT clause. The plan rewrites the table's query for it; in the rows the engine reads, its value is its
 * argument's.
 */
public class UnpivotNode extends BaseNode {
  public UnpivotNode(SqlFormulaColumn column, ConditionHolder parent) {
    super(column.getColumnName(), parent);
  }

  @Override
  public NumericValue evaluate(AggregateState row) throws Exception {
    ConditionNode argument = getLeft();
    return argument == null ? ConstantValues.NULL_VALUE : argument.getValue(row);
  }
}
