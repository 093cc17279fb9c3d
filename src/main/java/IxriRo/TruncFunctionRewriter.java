/*
 * A column rewriter that renames a TRUNCATE formula column to TRUNC and keeps its parameters and
 * alias; matches decides, by a case-insensitive name check, which columns rewrite applies to.
 */
package IxriRo;

import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;

final class TruncFunctionRewriter implements ColumnRewriter
{
    private static final String FUNCTION_NAME = "TRUNCATE";

    @Override
    public SqlExpression rewrite(SqlColumn column) throws Exception
    {
        // Callers must check matches first, or this cast throws ClassCastException.
        SqlFormulaColumn formulaColumn = (SqlFormulaColumn)column;

        if (formulaColumn.hasAlias())
        {
            // The alias is carried over only when present, so a column without an alias stays
            // without one.
            return new SqlFormulaColumn("TRUNC", formulaColumn.getAlias(), formulaColumn.getParameters());
        }

        return new SqlFormulaColumn("TRUNC", formulaColumn.getParameters());
    }

    @Override
    public boolean matches(SqlColumn column)
    {
        if (!(column instanceof SqlFormulaColumn))
        {
            return false;
        }

        return StringUtils.equalsIgnoreCase(FUNCTION_NAME, ((SqlFormulaColumn)column).getColumnName());
    }
}
