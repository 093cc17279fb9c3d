package IxriRo;

import java.util.ArrayList;
import java.util.List;

/**
 * A parenthesized list of expressions (the right side of IN, a row value): its value is the list
 * of its children's values.
 */
public class ExpressionListNode extends BaseNode implements ExpressionOperand {
  public ExpressionListNode(ConditionHolder parent) {
    super("LIST", parent);
  }

  @Override
  public EvaluatorValue evaluate(EvaluatorRow row) throws Exception {
    List<EvaluatorValue> values = new ArrayList<EvaluatorValue>();
    if (getChildren() != null) {
      for (ConditionNode c : getChildren()) values.add(c.getValue(row));
    }
    return new ValueListResult(values);
  }

  /** The items' SQL expressions; null when an item is no column or constant reference. */
  @Override
  public cdata.sql.SqlExpression[] toExpressions(QueryTracer tracer) throws Exception {
    List<ConditionNode> items = getChildren();
    cdata.sql.SqlExpression[] exprs = new cdata.sql.SqlExpression[items == null ? 0 : items.size()];
    for (int i = 0; i < exprs.length; i++) {
      if (!(items.get(i) instanceof ColumnReference)) return null;
      exprs[i] = ((ColumnReference) items.get(i)).getExpression();
    }
    return exprs;
  }
}
