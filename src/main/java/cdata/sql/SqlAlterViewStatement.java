package cdata.sql;

/** ALTER VIEW name AS query. */
public class SqlAlterViewStatement extends SqlStatement {
    private SqlQueryStatement viewQuery;

    public SqlAlterViewStatement(Dialect dialect) {
        super(dialect);
    }

    public SqlQueryStatement getViewQuery() {
        return viewQuery;
    }

    public void setViewQuery(SqlQueryStatement viewQuery) {
        this.viewQuery = viewQuery;
    }

    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception {
    }

    @Override
    public Object clone() {
        SqlAlterViewStatement s = new SqlAlterViewStatement(dialect);
        s.copyFrom(this);
        s.viewQuery = viewQuery == null ? null : (SqlQueryStatement) viewQuery.clone();
        return s;
    }
}
