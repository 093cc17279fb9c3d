package IxriRo;

import cdata.sql.SqlConditionNot;
import cdata.sql.SqlJoin;

/**
 * NOT over a condition: TRUE where the condition is FALSE and the other way round; UNKNOWN stays
 * UNKNOWN.
 */
public class NegatedCondition extends JoinConditionNode implements ConditionHolder {
  private final SqlJoin join;
  private final boolean having;

  public NegatedCondition(SqlConditionNot condition, ConditionHolder parent, SqlJoin join, boolean having) {
    super("NOT", parent, condition);
    this.join = join;
    this.having = having;
  }

  @Override
  public SqlJoin getJoin() {
    return join;
  }

  @Override
  public boolean needsOuterJoin() {
    return having || super.needsOuterJoin();
  }

  @Override
  public boolean isNegated() {
    return true;
  }

  @Override
  public boolean isBoolean() {
    return true;
  }

  @Override
  public void evaluate(EvaluatorContext options) throws Exception {
    ConditionNode child = getLeft();
    if (child != null && child.getConstantValue() != null) {
      setConstantValue(negate(child.getConstantValue()));
    }
  }

  private static EvaluatorValue negate(EvaluatorValue value) {
    TriState t = TriState.of(value);
    return t == TriState.UNKNOWN ? t : t == TriState.TRUE ? TriState.FALSE : TriState.TRUE;
  }

  @Override
  public EvaluatorValue evaluate(EvaluatorRow row) throws Exception {
    ConditionNode child = getLeft();
    return child == null ? TriState.UNKNOWN : negate(child.getValue(row));
  }
}
