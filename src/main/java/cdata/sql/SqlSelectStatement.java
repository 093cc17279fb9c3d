package cdata.sql;

/** SELECT [DISTINCT] columns FROM tables WHERE criteria GROUP [EACH] BY ... HAVING ... */
public class SqlSelectStatement extends SqlQueryStatement {
    protected SqlCollection<SqlTable> tables = new SqlCollection<SqlTable>();
    protected boolean eachGroupBy;
    protected SqlConditionNode having;
    protected boolean distinct;

    public SqlSelectStatement(Dialect dialect) {
        super(dialect);
    }

    public SqlSelectStatement(SqlCollection<SqlColumn> columns, SqlCollection<SqlCommonTableExpression> withClause, SqlConditionNode criteria,
                              SqlCollection<SqlExpression> groupBy, SqlConditionNode having, boolean distinct, SqlTable table,
                              SqlCollection<SqlOrderSpec> orderBy, boolean eachGroupBy, SqlExpression limitExpr, SqlExpression offsetExpr,
                              boolean fromLast, Dialect dialect) {
        super(dialect);
        if (columns != null) this.columns = columns;
        this.withClause = withClause;
        this.criteria = criteria;
        if (groupBy != null) this.groupBy = groupBy;
        this.having = having;
        this.distinct = distinct;
        if (table != null) setTable(table);
        setOrderBy(orderBy);
        this.eachGroupBy = eachGroupBy;
        this.limitExpr = limitExpr;
        this.offsetExpr = offsetExpr;
        this.fromLast = fromLast;
    }

    @Override
    public SqlTable getTable() {
        return tables.isEmpty() ? null : tables.get(0);
    }

    @Override
    public void setTable(SqlTable table) {
        if (table == null) {
            if (!tables.isEmpty()) tables.remove(0);
        } else if (tables.isEmpty()) tables.add(table);
        else tables.set(0, table);
        this.table = table;
        this.tableName = table == null ? null : table.getName();
    }

    @Override
    public SqlCollection<SqlTable> getTables() {
        return tables;
    }

    public void setTables(SqlCollection<SqlTable> tables) {
        this.tables = tables == null ? new SqlCollection<SqlTable>() : tables;
        this.table = getTable();
        this.tableName = table == null ? null : table.getName();
    }

    @Override
    public boolean getEachGroupBy() {
        return eachGroupBy;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setGroupByClause(SqlCollection groupBy, boolean each) {
        this.groupBy = groupBy == null ? new SqlCollection<SqlExpression>() : groupBy;
        this.eachGroupBy = each;
    }

    @Override
    public SqlConditionNode getHavingClause() {
        return having;
    }

    public void setHavingClause(SqlConditionNode having) {
        this.having = having;
    }

    @Override
    public boolean isDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception {
        // Tables come first and CTEs last: visitors check columns against the tables seen, and
        // QueryTableCollector replaces the collected tables that a CTE names.
        visitor.visit(this);
        for (SqlTable t : tables) t.accept(visitor);
        for (SqlColumn c : columns) visitor.visit(c);
        if (criteria != null) criteria.accept(visitor);
        if (having != null) having.accept(visitor);
        if (withClause != null) for (SqlCommonTableExpression cte : withClause) visitor.visit(cte);
    }

    @Override
    public Object clone() {
        SqlSelectStatement s = new SqlSelectStatement(dialect);
        s.copyFrom(this);
        return s;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void copyFrom(SqlStatement stmt) {
        super.copyFrom(stmt);
        SqlSelectStatement o = (SqlSelectStatement) stmt;
        this.tables = (SqlCollection<SqlTable>) o.tables.clone();
        this.table = getTable();
        this.eachGroupBy = o.eachGroupBy;
        this.having = o.having == null ? null : (SqlConditionNode) o.having.clone();
        this.distinct = o.distinct;
    }
}
