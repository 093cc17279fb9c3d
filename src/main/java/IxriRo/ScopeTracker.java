package IxriRo;

import cdata.sql.IDataMetadata;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCommonTableExpression;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;

import java.util.List;

/**
 * Runs a rewriter over the statements nested in a statement (its CTEs, the subqueries of its FROM
 * and those in its columns and conditions), each in the scope of its own WITH clause under the
 * enclosing one, before the rewriter works on the statement itself.
 */
public class ScopeTracker {
    private final BaseStatementRewriter rewriter;
    private final IDataMetadata metadata;
    private final CteScope scope;

    /** errors is not kept: a nested rewrite's failure is thrown to the caller of process. */
    public ScopeTracker(BaseStatementRewriter rewriter, List<Exception> errors, IDataMetadata metadata, CteScope scope) {
        this.rewriter = rewriter;
        this.metadata = metadata;
        this.scope = scope;
    }

    public void process(SqlStatement stmt) throws Exception {
        if (stmt.getWithClause() != null) {
            for (SqlCommonTableExpression cte : stmt.getWithClause()) nested(cte.getQuery());
        }
        for (SqlTable t = stmt.getTable(); t != null; t = t.getJoin() == null ? null : t.getJoin().getTable()) {
            table(t);
            if (t.getJoin() != null) expression(t.getJoin().getCondition());
        }
        for (SqlColumn c : stmt.getColumns()) expression(c);
        expression(stmt.getCriteria());
        if (stmt instanceof SqlQueryStatement) expression(((SqlQueryStatement) stmt).getHavingClause());
    }

    private void table(SqlTable t) throws Exception {
        if (t.isNestedQueryTable()) nested(t.getQuery());
        if (t.isNestedJoinTable()) {
            for (SqlTable n = t.getNestedJoin(); n != null; n = n.getJoin() == null ? null : n.getJoin().getTable()) table(n);
        }
    }

    private void nested(SqlStatement query) throws Exception {
        if (query != null) rewriter.rewrite(query, metadata, scope == null ? CteScope.of(query) : scope.child(query));
    }

    private void expression(SqlExpression e) throws Exception {
        if (e instanceof SqlSubQueryColumn) nested(((SqlSubQueryColumn) e).getQuery());
        else if (e instanceof SqlSubQueryExpression) nested(((SqlSubQueryExpression) e).getQuery());
        else if (e instanceof SqlConditionExists) nested(((SqlConditionExists) e).getSubQuery());
        else if (e instanceof SqlConditionInSelect) {
            expression(((SqlConditionInSelect) e).getLeft());
            nested(((SqlConditionInSelect) e).getRightQuery());
        } else if (e instanceof SqlCondition) {
            expression(((SqlCondition) e).getLeft());
            expression(((SqlCondition) e).getRight());
        } else if (e instanceof SqlConditionNot) expression(((SqlConditionNot) e).getCondition());
        else if (e instanceof SqlCriteria) {
            expression(((SqlCriteria) e).getLeft());
            expression(((SqlCriteria) e).getRight());
        } else if (e instanceof SqlOperationColumn) expression(((SqlOperationColumn) e).getExpr());
        else if (e instanceof SqlOperationExpression) {
            expression(((SqlOperationExpression) e).getLeft());
            expression(((SqlOperationExpression) e).getRight());
        } else if (e instanceof SqlFormulaColumn) {
            for (SqlExpression p : ((SqlFormulaColumn) e).getParameters()) expression(p);
        }
    }
}
