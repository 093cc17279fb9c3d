package cdata.sql;

/** A query: a SELECT or a set operation of queries, with WITH, ORDER BY, LIMIT and OFFSET. */
public abstract class SqlQueryStatement extends SqlStatement {
    public SqlCollection<SqlOrderSpec> orderBy = new SqlCollection<SqlOrderSpec>();
    public SqlConditionNode criteria;
    public SqlCollection<SqlExpression> groupBy = new SqlCollection<SqlExpression>();
    protected SqlExpression limitExpr;
    protected SqlExpression offsetExpr;
    protected SqlOffsetFetch offsetFetch;
    protected boolean fromLast;

    protected SqlQueryStatement(Dialect dialect) {
        super(dialect);
    }

    public SqlCollection<SqlOrderSpec> getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(SqlCollection<SqlOrderSpec> orderBy) {
        this.orderBy = orderBy == null ? new SqlCollection<SqlOrderSpec>() : orderBy;
    }

    public SqlExpression getLimitExpr() {
        return limitExpr;
    }

    public void setLimitExpr(SqlExpression limitExpr) {
        this.limitExpr = limitExpr;
    }

    public SqlExpression getOffsetExpr() {
        return offsetExpr;
    }

    public void setOffsetExpr(SqlExpression offsetExpr) {
        this.offsetExpr = offsetExpr;
    }

    /** OFFSET ... FETCH as written; LIMIT/OFFSET expressions are set from it as well. */
    public SqlOffsetFetch getOffsetFetch() {
        return offsetFetch;
    }

    public void setOffsetFetch(SqlOffsetFetch offsetFetch) {
        this.offsetFetch = offsetFetch;
    }

    /** The LIMIT as a number, or -1 when there is none or it is not a constant. */
    public int getLimit() {
        return constant(limitExpr);
    }

    /** The OFFSET as a number, or 0 when there is none or it is not a constant. */
    public int getOffset() {
        int o = constant(offsetExpr);
        return o < 0 ? 0 : o;
    }

    private static int constant(SqlExpression e) {
        if (e == null || !e.isEvaluatable()) return -1;
        return e.evaluate().getValueAsInt(-1);
    }

    public boolean getFromLast() {
        return fromLast;
    }

    public void setFromLast(boolean fromLast) {
        this.fromLast = fromLast;
    }

    public SqlCollection<SqlExpression> getGroupBy() {
        return groupBy;
    }

    @Override
    public SqlConditionNode getCriteria() {
        return criteria;
    }

    @Override
    public void setCriteria(SqlConditionNode criteria) {
        this.criteria = criteria;
    }

    @Override
    public void addCondition(SqlConditionNode condition) {
        this.criteria = criteria == null ? condition : new SqlCondition(criteria, SqlLogicalOperator.And, condition);
    }

    public boolean getEachGroupBy() {
        return false;
    }

    public SqlConditionNode getHavingClause() {
        return null;
    }

    public SqlCollection<SqlTable> getTables() {
        SqlCollection<SqlTable> t = new SqlCollection<SqlTable>();
        if (table != null) t.add(table);
        return t;
    }

    /** The joins of the FROM clause, in order. */
    public SqlCollection<SqlJoin> getJoins() {
        SqlCollection<SqlJoin> joins = new SqlCollection<SqlJoin>();
        for (SqlTable t : getTables()) {
            for (SqlJoin j = t.getJoin(); j != null; j = j.getTable() == null ? null : j.getTable().getJoin()) joins.add(j);
        }
        return joins;
    }

    public boolean isJoinQuery() {
        return getJoins().size() > 0 || getTables().size() > 1;
    }

    public boolean isCrossApply() {
        for (SqlTable t : getTables()) if (t.getCrossApply() != null) return true;
        return false;
    }

    public boolean isDistinct() {
        return false;
    }

    /** True when the select list holds a * or a t.*. */
    @Override
    public boolean isAsteriskQuery() {
        if (getColumns() != null) for (SqlColumn c : getColumns()) if (c instanceof SqlWildcardColumn) return true;
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void copyFrom(SqlStatement stmt) {
        super.copyFrom(stmt);
        SqlQueryStatement q = (SqlQueryStatement) stmt;
        this.orderBy = q.orderBy == null ? null : (SqlCollection<SqlOrderSpec>) q.orderBy.clone();
        this.criteria = q.criteria == null ? null : (SqlConditionNode) q.criteria.clone();
        this.groupBy = q.groupBy == null ? null : (SqlCollection<SqlExpression>) q.groupBy.clone();
        this.limitExpr = q.limitExpr == null ? null : (SqlExpression) q.limitExpr.clone();
        this.offsetExpr = q.offsetExpr == null ? null : (SqlExpression) q.offsetExpr.clone();
        this.offsetFetch = q.offsetFetch;
        this.fromLast = q.fromLast;
    }
}
