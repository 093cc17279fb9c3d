package IxriRo;

import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlValueExpression;

/**
 * A constant select-list item (SELECT 1 AS one).
 */
public class ConstantColumnNode extends ValueColumnReference {
  private final SqlConstantColumn column;

  public ConstantColumnNode(SqlConstantColumn column, ConditionHolder parent, String alias) {
    super((SqlValueExpression) column.getValueExpr(), parent, alias);
    this.column = column;
  }

  @Override
  protected TableColumnReference copyNode() throws Exception {
    return new ConstantColumnNode(column, getParent(), getAlias());
  }
}
