package cdata.sql;

/** left UNION [ALL] | INTERSECT | EXCEPT right; the union type is the operator as written. */
public class SqlSelectUnionStatement extends SqlQueryStatement {
    private SqlQueryStatement left;
    private SqlQueryStatement right;
    private String unionType;

    public SqlSelectUnionStatement(SqlQueryStatement left, SqlQueryStatement right, String unionType, Dialect dialect) {
        super(dialect);
        this.left = left;
        this.right = right;
        this.unionType = unionType;
    }

    public SqlQueryStatement getLeft() {
        return left;
    }

    public SqlQueryStatement getRight() {
        return right;
    }

    public void setLeft(SqlQueryStatement left) {
        this.left = left;
    }

    public void setRight(SqlQueryStatement right) {
        this.right = right;
    }

    /** "UNION", "UNION ALL", "INTERSECT" or "EXCEPT". */
    public String getUnionType() {
        return unionType;
    }

    public boolean isUnionAll() {
        return "UNION ALL".equalsIgnoreCase(unionType);
    }

    @Override
    public SqlCollection<SqlColumn> getColumns() {
        return left.getColumns();
    }

    @Override
    public void setColumns(SqlCollection<SqlColumn> columns) {
        left.setColumns(columns);
    }

    @Override
    public SqlTable getTable() {
        return left.getTable();
    }

    @Override
    public SqlCollection<SqlTable> getTables() {
        return left.getTables();
    }

    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception {
        visitor.visit(this);
        left.accept(visitor);
        right.accept(visitor);
    }

    @Override
    public Object clone() {
        SqlSelectUnionStatement s = new SqlSelectUnionStatement(null, null, unionType, dialect);
        s.copyFrom(this);
        s.left = (SqlQueryStatement) left.clone();
        s.right = (SqlQueryStatement) right.clone();
        return s;
    }

    @Override
    protected void copyFrom(SqlStatement stmt) {
        super.copyFrom(stmt);
        SqlSelectUnionStatement o = (SqlSelectUnionStatement) stmt;
        this.unionType = o.unionType;
    }
}
