package cdata.sql;

/**
 * An expression list. Examples:(1,2,3), (a1,a2,a3), ("One","Two","Three").
 */
public final class SqlExpressionList extends SqlExpression {

    /**
     * The array is held as given, not copied. Clones share it, so a change to an element shows in
     * every copy.
     */
    private final SqlExpression[] exprList;

    public SqlExpressionList(SqlExpression[] exprList) {
        this.exprList = exprList;
    }

    public SqlExpression[] getExprList() {
        return this.exprList;
    }

    @Override
    public boolean isEvaluatable() {
        // A list never reduces to a single value, which is why evaluate returns the SQL null
        // value.
        return false;
    }

    @Override
    public SqlValue evaluate() {
        return SqlValue.getNullValueInstance();
    }

    @Override
    public Object clone() {
        SqlExpressionList expr = new SqlExpressionList(exprList); // The expression array is shared, not cloned.
        expr.copyFrom(this);
        return expr;
    }

    @Override
    protected void copyFrom(SqlExpression expr) {
        // Nothing to do, fields final and exprList is shared.
    }
}
