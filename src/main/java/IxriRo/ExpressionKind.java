package IxriRo;

import cdata.sql.SqlColumn;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlWildcardColumn;

/**
 * What a select-list expression is: a plain column of a table, or something computed.
 */
public enum ExpressionKind {
  COLUMN_KIND,
  EXPRESSION_KIND;

  public static ExpressionKind of(SqlExpression expression) {
    boolean column = expression instanceof SqlColumn && !(expression instanceof SqlFormulaColumn)
        && !(expression instanceof SqlConstantColumn) && !(expression instanceof SqlWildcardColumn)
        && ((SqlColumn) expression).getExpr() == null;
    return column ? COLUMN_KIND : EXPRESSION_KIND;
  }
}
