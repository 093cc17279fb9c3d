package IxriRo;

import cdata.sql.SqlSubQueryExpression;

/**
 * A sub-query that reads nothing of the enclosing row, used as a value: it runs once and its
 * single value stands for it in every row.
 */
public class UncorrelatedSubQuery extends SubQueryFilter {
  public UncorrelatedSubQuery(SqlSubQueryExpression query, String name, ConditionHolder parent, boolean having, ExtendedDataAccess source,
      EvaluatorContext options) {
    super(query, name, parent, having, false, source, options);
  }

  @Override
  protected TableColumnReference createSubQuery(SqlSubQueryExpression query, String name, ConditionHolder parent, boolean having,
      ExtendedDataAccess source, EvaluatorContext options) {
    return new UncorrelatedSubQuery(query, name, parent, having, source, options);
  }
}
