package cdata.sql;

/** A query used as a value: a scalar subquery, or the right side of IN. */
public class SqlSubQueryExpression extends SqlExpression {
    private SqlQueryStatement query;

    public SqlSubQueryExpression(SqlQueryStatement query) {
        this.query = query;
    }

    public SqlQueryStatement getQuery() {
        return query;
    }

    public SqlQueryStatement getSubQuery() {
        return query;
    }

    @Override
    public boolean isEvaluatable() {
        return false;
    }

    @Override
    public SqlValue evaluate() {
        return SqlValue.getNullValueInstance();
    }

    @Override
    public Object clone() {
        return new SqlSubQueryExpression(query == null ? null : (SqlQueryStatement) query.clone());
    }

    @Override
    protected void copyFrom(SqlExpression expr) {
        this.query = ((SqlSubQueryExpression) expr).query;
    }
}
