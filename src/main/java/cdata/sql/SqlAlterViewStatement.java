package cdata.sql;

/** ALTER [LOCAL] VIEW name AS query. */
public class SqlAlterViewStatement extends SqlStatement {
    private SqlQueryStatement viewQuery;
    private boolean localView;

    public SqlAlterViewStatement(Dialect dialect) {
        super(dialect);
    }

    public SqlQueryStatement getViewQuery() {
        return viewQuery;
    }

    public void setViewQuery(SqlQueryStatement viewQuery) {
        this.viewQuery = viewQuery;
    }

    public boolean isLocalView() {
        return localView;
    }

    public void setLocalView(boolean localView) {
        this.localView = localView;
    }

    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception {
    }

    @Override
    public Object clone() {
        SqlAlterViewStatement s = new SqlAlterViewStatement(dialect);
        s.copyFrom(this);
        s.localView = localView;
        s.viewQuery = viewQuery == null ? null : (SqlQueryStatement) viewQuery.clone();
        return s;
    }
}
