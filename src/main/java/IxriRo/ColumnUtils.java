package IxriRo;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlWildcardColumn;

/** Tests on a select list that the rewriters share. */
public final class ColumnUtils {
    private ColumnUtils() {
    }

    /** True when some column is or holds an aggregate call (window functions don't count). */
    public static boolean hasAggregate(SqlCollection<SqlColumn> columns) {
        if (columns == null) return false;
        for (SqlColumn c : columns) {
            if (isAggregate(c)) return true;
        }
        return false;
    }

    private static boolean isAggregate(SqlExpression e) {
        if (e instanceof SqlFormulaColumn) {
            SqlFormulaColumn f = (SqlFormulaColumn) e;
            if (f.getOverClause() == null && SqlUtilities.isKnownAggregation(f.getColumnName())) return true;
            for (SqlExpression p : f.getParameters()) {
                if (isAggregate(p)) return true;
            }
        } else if (e instanceof SqlOperationColumn) {
            return isAggregate(((SqlOperationColumn) e).getExpr());
        } else if (e instanceof SqlOperationExpression) {
            return isAggregate(((SqlOperationExpression) e).getLeft()) || isAggregate(((SqlOperationExpression) e).getRight());
        }
        return false;
    }

    /** True when some column is computed rather than a plain column or wildcard. */
    public static boolean hasComputedColumns(SqlCollection<SqlColumn> columns) {
        for (SqlColumn c : columns) {
            if (!(c instanceof SqlWildcardColumn) && c.getClass() != SqlGeneralColumn.class) return true;
        }
        return false;
    }

    /** A select with no real table: no FROM, or FROM a dummy table. */
    public static boolean isTableless(SqlSelectStatement select) {
        return select.getTable() == null || SqlUtilities.isDummyTable(select.getTableName());
    }

    public static boolean isNotEmpty(SqlCollection<SqlColumn> columns) {
        return columns != null && columns.size() > 0;
    }
}
