package IxriRo;

import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;

/**
 * A rule that rewrites one kind of column (a function call by name, for instance) into another
 * expression; FunctionResolvingModifier tries its rules on each column of a statement.
 */
interface ColumnRewriter {
  /** True when this rule applies to the column. */
  boolean matches(SqlColumn column);

  /** The expression that replaces a column this rule matches. */
  SqlExpression rewrite(SqlColumn column) throws Exception;
}
