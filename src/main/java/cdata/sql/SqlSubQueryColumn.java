package cdata.sql;

/** A scalar subquery in a select list. */
public class SqlSubQueryColumn extends SqlColumn {
    private final SqlSubQueryExpression expr;

    public SqlSubQueryColumn(SqlSubQueryExpression expr) {
        this(null, false, expr);
    }

    public SqlSubQueryColumn(String alias, SqlSubQueryExpression expr) {
        this(alias, alias != null, expr);
    }

    public SqlSubQueryColumn(String alias, boolean hasAlias, SqlSubQueryExpression expr) {
        super(alias, alias, hasAlias);
        this.expr = expr;
    }

    @Override
    public SqlExpression getValueExpr() {
        return expr;
    }

    @Override
    public SqlExpression getExpr() {
        return expr;
    }

    public SqlQueryStatement getQuery() {
        return expr.getQuery();
    }

    @Override
    public boolean isEvaluatable() {
        return false;
    }

    @Override
    public Object clone() {
        SqlSubQueryColumn c = new SqlSubQueryColumn(alias, aliasWasExplicit, (SqlSubQueryExpression) expr.clone());
        c.columnName = columnName;
        return c;
    }
}
