package IxriRo;

import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlValueExpression;

/** Whether a select column is a parameter marker that names the column (a name past its 2-character prefix). */
final class ParameterNameChecker {
    public boolean hasParameterName(SqlColumn column) {
        SqlExpression e = column.getExpr();
        return e instanceof SqlValueExpression && ((SqlValueExpression) e).isParameter()
                && ((SqlValueExpression) e).getParameterName().length() > 2;
    }
}
