package IxriRo;

import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectIntoStatement;
import cdata.sql.SqlStatement;

/**
 * Tells whether the MaxRows limit may be put on a statement: a SELECT ... INTO and a query that
 * already ends in OFFSET ... FETCH take none. Changes nothing.
 */
final class LimitChecker extends cdata.sql.SqlModifier {
  private boolean canApply;

  @Override
  public boolean modify(SqlParser parser) throws Exception {
    SqlStatement statement = parser.getStatement();
    canApply = statement instanceof SqlQueryStatement
        && !(statement instanceof SqlSelectIntoStatement)
        && ((SqlQueryStatement) statement).getOffsetFetch() == null;
    return false;
  }

  public boolean canApplyLimit() {
    return canApply;
  }
}
