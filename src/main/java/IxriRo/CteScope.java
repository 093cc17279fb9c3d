package IxriRo;

import cdata.sql.SqlCollection;
import cdata.sql.SqlCommonTableExpression;
import cdata.sql.SqlStatement;

/**
 * The common table expressions visible to a statement while it is rewritten: those of its own WITH
 * clause, then those of the enclosing statements through the parent scope.
 */
public class CteScope {
    private final CteScope parent;
    private final SqlCollection<SqlCommonTableExpression> ctes;

    public CteScope(CteScope parent, SqlCollection<SqlCommonTableExpression> ctes) {
        this.parent = parent;
        this.ctes = ctes;
    }

    public static CteScope of(SqlStatement stmt) {
        return new CteScope(null, stmt == null ? null : stmt.getWithClause());
    }

    public static CteScope forStatement(SqlStatement stmt) {
        return of(stmt);
    }

    /** The scope of a statement nested in this one. */
    public CteScope child(SqlStatement stmt) {
        return new CteScope(this, stmt.getWithClause());
    }

    public CteScope getParent() {
        return parent;
    }

    public SqlCollection<SqlCommonTableExpression> getCommonTableExpressions() {
        return ctes;
    }
}
