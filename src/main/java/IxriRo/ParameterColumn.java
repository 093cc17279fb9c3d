package IxriRo;

import cdata.sql.SqlValueExpression;

/**
 * A query parameter in the SELECT evaluator: constant for one execution, but its value is not
 * known when the query is planned, so it is neither folded nor propagated.
 */
public class ParameterColumn extends ValueColumnReference {
  public ParameterColumn(SqlValueExpression value, ConditionHolder parent, String alias) {
    super(value, parent, alias);
  }
}
