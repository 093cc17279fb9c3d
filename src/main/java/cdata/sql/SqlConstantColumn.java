package cdata.sql;

/** A literal or parameter in a select list. */
public class SqlConstantColumn extends SqlColumn {
    private final SqlValueExpression expr;

    public SqlConstantColumn(SqlValueExpression expr) {
        this(null, expr, false);
    }

    public SqlConstantColumn(String alias, SqlValueExpression expr) {
        this(alias, expr, alias != null);
    }

    public SqlConstantColumn(String alias, SqlValueExpression expr, boolean hasAlias) {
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

    @Override
    public Object clone() {
        SqlConstantColumn c = new SqlConstantColumn(alias, (SqlValueExpression) expr.clone(), aliasWasExplicit);
        c.columnName = columnName;
        return c;
    }
}
