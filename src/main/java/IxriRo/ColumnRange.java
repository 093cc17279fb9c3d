package IxriRo;

import java.util.ArrayList;
import java.util.List;

/**
 * What a condition tells about a table's rows: range expressions that all hold (an AND of
 * column bounds), as the pushdown planner builds and combines them.
 */
public class ColumnRange {
  private final List<RangeExpression> expressions = new ArrayList<RangeExpression>();
  private final EvaluatorContext options;

  public ColumnRange(RangeColumn column, RangeExpression expression, EvaluatorContext options) {
    this.options = options;
    if (expression != null) expressions.add(expression);
  }

  private ColumnRange(EvaluatorContext options) {
    this.options = options;
  }

  public List<RangeExpression> getExpressions() {
    return expressions;
  }

  public EvaluatorContext getOptions() {
    return options;
  }

  /** A range whose expressions are both ranges' expressions. */
  ColumnRange and(ColumnRange other) {
    ColumnRange r = new ColumnRange(options);
    r.expressions.addAll(expressions);
    r.expressions.addAll(other.expressions);
    return r;
  }

  @Override
  public String toString() {
    return expressions.toString();
  }
}
