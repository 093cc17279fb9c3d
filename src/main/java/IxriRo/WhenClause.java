package IxriRo;

/**
 * One WHEN ... THEN ... of a CASE formula.
 */
public class WhenClause {
  private final Expression condition;
  private final Expression result;

  public WhenClause(Expression condition, Expression result) {
    this.condition = condition;
    this.result = result;
  }

  public Expression getCondition() {
    return condition;
  }

  public Expression getResult() {
    return result;
  }
}
