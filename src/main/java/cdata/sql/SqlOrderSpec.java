package cdata.sql;

/** One ORDER BY item: expression, direction and NULLS FIRST/LAST when written. */
public class SqlOrderSpec implements ISqlCloneable {
    private final SqlExpression expr;
    private final SortOrder order;
    private final boolean nullsFirst;
    private final boolean hasNulls;

    public SqlOrderSpec(SqlExpression expr, SortOrder order) {
        this(expr, order, false, false);
    }

    public SqlOrderSpec(SqlExpression expr, SortOrder order, boolean nullsFirst, boolean hasNulls) {
        this.expr = expr;
        this.order = order == null ? SortOrder.Asc : order;
        this.nullsFirst = nullsFirst;
        this.hasNulls = hasNulls;
    }

    public SqlExpression getExpr() {
        return expr;
    }

    /** The column name the item orders by (its alias when it has one), or null for another expression. */
    public String getResolvedColumnName() {
        if (!(expr instanceof SqlColumn)) return null;
        SqlColumn c = (SqlColumn) expr;
        return c.hasAlias() && c.getAlias() != null ? c.getAlias() : c.getColumnName();
    }

    public SortOrder getOrder() {
        return order;
    }

    public boolean isDescending() {
        return order == SortOrder.Desc;
    }

    public boolean isNullsFirst() {
        return nullsFirst;
    }

    /** A NULLS FIRST or NULLS LAST was written. */
    public boolean hasNulls() {
        return hasNulls;
    }

    @Override
    public Object clone() {
        return new SqlOrderSpec(expr == null ? null : (SqlExpression) expr.clone(), order, nullsFirst, hasNulls);
    }
}
