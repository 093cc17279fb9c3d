package IxriRo;

import cdata.sql.IResultSet;
import cdata.sql.SqlExpression;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.util.ArrayList;
import java.util.List;

/**
 * (a, b) IN (SELECT x, y ...): the sub-query's rows are kept as value tuples.
 */
public class MultiColumnInSubQueryFilter extends InSubQueryFilter {
  private final int columnCount;

  MultiColumnInSubQueryFilter(List<SubQueryParameter> path, SqlSubQueryExpression subQuery, String name, ComparisonCriteria condition, boolean having,
      ExtendedDataAccess source, EvaluatorContext options, LimitPushdown pushdown, int columnCount) {
    super(path, subQuery, name, condition, having, source, options, pushdown);
    this.columnCount = columnCount;
  }

  @Override
  protected TableColumnReference createSubQuery(SqlSubQueryExpression subQuery, String name, ConditionHolder parent, boolean having,
      ExtendedDataAccess source, EvaluatorContext options) {
    return new MultiColumnInSubQueryFilter(getPath(), subQuery, name, (ComparisonCriteria) parent, having, source, options, getPushdown(), columnCount);
  }

  @Override
  protected boolean hasExpectedColumns(IResultSet rs) throws Exception {
    return rs.getColumnCount() == columnCount;
  }

  @Override
  protected EvaluatorValue readValues(IResultSet rs) throws Exception {
    DistinctValueSet set = new DistinctValueSet(java.sql.Types.OTHER, getSource());
    while (rs.next()) {
      List<EvaluatorValue> tuple = new ArrayList<EvaluatorValue>();
      for (int i = 0; i < columnCount; i++) tuple.add(new PlainEvaluatorValue(rs.getValue(i)));
      set.addValue(new ValueListResult(tuple));
    }
    return set;
  }

  @Override
  protected List<List<SqlExpression>> buildQueryValues(EvaluatorValue values) throws Exception {
    List<List<SqlExpression>> list = new ArrayList<List<SqlExpression>>();
    for (EvaluatorValue tuple : ((DistinctValueSet) values).keySet()) {
      List<SqlExpression> row = new ArrayList<SqlExpression>();
      for (Object item : (List<?>) tuple.getValue()) {
        Object value = ((EvaluatorValue) item).getValue();
        String text = getEvaluatorContext().getCache(false).convertToString(value);
        row.add(new SqlValueExpression(new SqlValue(value == null ? SqlValueType.NULL : value instanceof Number ? SqlValueType.NUMBER : SqlValueType.STRING, text)));
      }
      list.add(row);
    }
    return list;
  }
}
