package IxriRo;

import cdata.sql.IDataMetadata;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;

import java.util.List;

/**
 * Turns SELECT DISTINCT a, b FROM t into SELECT a, b FROM t GROUP BY a, b when every selected
 * column is a plain column; removeDistinct drops the DISTINCT keyword then.
 */
final class DistinctVisitor extends BaseStatementRewriter {
    private final boolean removeDistinct;

    public DistinctVisitor(BaseStatementRewriter parent, List<Exception> errors, boolean removeDistinct) {
        super(parent, errors);
        this.removeDistinct = removeDistinct;
    }

    /** Runs the whole chain (the steps this one is built around first); failures go to errors. */
    @Override
    public void rewrite(SqlStatement statement, IDataMetadata metadata, CteScope scope) {
        if (parent != null) parent.run(statement, metadata, scope);
        try {
            DistinctSupportChecker checker = new DistinctSupportChecker();
            checker.check(statement);
            if (!checker.isSupported()) return;
            SqlSelectStatement select = (SqlSelectStatement) statement;
            SqlCollection<SqlExpression> groupBy = new SqlCollection<SqlExpression>();
            for (SqlColumn c : select.getColumns()) {
                if (c.getClass() != SqlGeneralColumn.class) return;
                groupBy.add(new SqlGeneralColumn(c.getTable(), c.getColumnName()));
            }
            select.setGroupByClause(groupBy, false);
            if (removeDistinct) select.setDistinct(false);
        } catch (Exception e) {
            errors.add(e);
        }
    }

    @Override
    public void run(SqlStatement statement, IDataMetadata metadata, CteScope scope) {
        rewrite(statement, metadata, scope);
    }
}
