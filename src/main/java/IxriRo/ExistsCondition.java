package IxriRo;

import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;
import cdata.sql.SqlSubQueryExpression;

import java.util.List;

/**
 * EXISTS (SELECT ...): TRUE when the sub-query returns a row.
 */
public class ExistsCondition extends SubQueryFilter {
  public ExistsCondition(List<SubQueryParameter> path, SqlSubQueryExpression query, String name, ConditionHolder parent, boolean having,
      ExtendedDataAccess source, EvaluatorContext options) {
    super(path, query, name, parent, having, source, options);
  }

  @Override
  protected TableColumnReference createSubQuery(SqlSubQueryExpression query, String name, ConditionHolder parent, boolean having,
      ExtendedDataAccess source, EvaluatorContext options) {
    return new ExistsCondition(getPath(), query, name, parent, having, source, options);
  }

  @Override
  protected boolean hasExpectedColumns(IResultSet rs) {
    return true;
  }

  @Override
  protected EvaluatorValue readValues(IResultSet rs) throws Exception {
    return rs.next() ? TriState.TRUE : TriState.FALSE;
  }

  @Override
  public MetaInfo getMetaInfo(int index, int flags) {
    String name = getColumnName() == null ? "EXISTS" : getColumnName();
    return new MetaInfo(index, "", "", null, null, name, name, java.sql.Types.BOOLEAN, 0, 1, 1, 0, false, false, false, true, true, false, false, null, null, null);
  }
}
