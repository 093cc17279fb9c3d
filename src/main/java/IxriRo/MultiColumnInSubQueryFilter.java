package IxriRo;

import cdata.sql.IResultSet;
import cdata.sql.SqlSubQueryExpression;

import java.util.ArrayList;
import java.util.List;

/**
 * (a, b) IN (SELECT x, y ...): the sub-query's rows are kept as value tuples.
 */
public class MultiColumnInSubQueryFilter extends InSubQueryFilter {
  private final int columnCount;

  MultiColumnInSubQueryFilter(List<SubQueryParameter> path, SqlSubQueryExpression subQuery, String name, ComparisonCriteria condition, boolean having,
      ExtendedDataAccess source, AggregateOptions options, LimitPushdown pushdown, int columnCount) {
    super(path, subQuery, name, condition, having, source, options, pushdown);
    this.columnCount = columnCount;
  }

  @Override
  protected TableColumnReference createSubQuery(SqlSubQueryExpression subQuery, String name, ConditionHolder parent, boolean having,
      ExtendedDataAccess source, AggregateOptions options) {
    return new MultiColumnInSubQueryFilter(getPath(), subQuery, name, (ComparisonCriteria) parent, having, source, options, getPushdown(), columnCount);
  }

  @Override
  protected boolean hasExpectedColumns(IResultSet rs) throws Exception {
    return rs.getColumnCount() == columnCount;
  }

  @Override
  protected NumericValue readValues(IResultSet rs) throws Exception {
    DistinctValueSet set = new DistinctValueSet(java.sql.Types.OTHER, getSource());
    while (rs.next()) {
      List<Object> tuple = new ArrayList<Object>();
      for (int i = 0; i < columnCount; i++) tuple.add(rs.getValue(i));
      set.addValue(new NumericResult(tuple, java.sql.Types.OTHER));
    }
    return set;
  }
}
