package IxriRo;

import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;

/** A ColumnRewriter that also sees the clause the column stands in (RuleContext). */
interface FormulaRule extends ColumnRewriter {
  boolean matches(SqlColumn column, RuleContext context);

  SqlExpression apply(SqlColumn column, RuleContext context) throws Exception;
}
