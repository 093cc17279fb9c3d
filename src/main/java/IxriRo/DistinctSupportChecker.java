package IxriRo;

import cdata.sql.SqlColumn;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;

/** Whether SELECT DISTINCT can run as GROUP BY: a plain select with no grouping, aggregates or window functions. */
final class DistinctSupportChecker {
    private boolean supported;

    public void check(SqlStatement statement) throws Exception {
        supported = false;
        if (!(statement instanceof SqlSelectStatement)) return;
        SqlSelectStatement select = (SqlSelectStatement) statement;
        if (!select.isDistinct() || select.getGroupBy().size() > 0 || select.getHavingClause() != null
                || ColumnUtils.hasAggregate(select.getColumns())) return;
        for (SqlColumn c : select.getColumns()) {
            if (c instanceof SqlFormulaColumn && ((SqlFormulaColumn) c).getOverClause() != null) return;
        }
        supported = true;
    }

    public boolean isSupported() {
        return supported;
    }
}
