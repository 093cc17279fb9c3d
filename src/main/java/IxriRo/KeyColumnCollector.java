package IxriRo;

import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns that a WHERE clause compares: each comparison whose one side is a column gives that
 * column, through every AND and OR.
 */
final class KeyColumnCollector {
  private KeyColumnCollector() {
  }

  public static List<SqlColumn> collect(SqlExpression criteria) {
    List<SqlColumn> columns = new ArrayList<SqlColumn>();
    collect(criteria, columns);
    return columns;
  }

  private static void collect(SqlExpression expression, List<SqlColumn> columns) {
    if (expression instanceof SqlCondition) {
      collect(((SqlCondition) expression).getLeft(), columns);
      collect(((SqlCondition) expression).getRight(), columns);
    } else if (expression instanceof SqlCriteria) {
      SqlCriteria criteria = (SqlCriteria) expression;
      if (criteria.getLeft() instanceof SqlGeneralColumn) {
        columns.add((SqlColumn) criteria.getLeft());
      } else if (criteria.getRight() instanceof SqlGeneralColumn) {
        columns.add((SqlColumn) criteria.getRight());
      }
    }
  }
}
