package cdata.sql;

/**
 * A parsed statement. It holds the dialect it was parsed with, its target table (for most
 * statements), its columns and the parameters (? and @name) in the order they were read.
 */
public abstract class SqlStatement implements ISqlCloneable, ISqlElement {
    protected Dialect dialect;
    protected SqlTable table;
    protected String tableName;
    public SqlCollection<SqlColumn> columns = new SqlCollection<SqlColumn>();
    public SqlCollection<SqlValueExpression> parameters = new SqlCollection<SqlValueExpression>();
    protected SqlCollection<SqlCommonTableExpression> withClause;

    protected SqlStatement(Dialect dialect) {
        this.dialect = dialect;
    }

    public Dialect getDialectProcessor() {
        return dialect;
    }

    public Dialect getDialect() {
        return dialect;
    }

    public SqlTable getTable() {
        return table;
    }

    public void setTable(SqlTable table) {
        this.table = table;
        if (table != null) this.tableName = table.getName();
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public SqlCollection<SqlColumn> getColumns() {
        return columns;
    }

    public void setColumns(SqlCollection<SqlColumn> columns) {
        this.columns = columns;
    }

    /** Names of the columns: the alias where one was written, else the name. */
    public SqlCollection<String> GetColumnNames() {
        SqlCollection<String> names = new SqlCollection<String>();
        for (SqlColumn c : getColumns()) names.add(c.getAlias() != null ? c.getAlias() : c.getColumnName());
        return names;
    }

    public boolean isAsteriskQuery() {
        return false;
    }

    public boolean isJoinQuery() {
        return false;
    }

    public SqlConditionNode getCriteria() {
        return null;
    }

    public void setCriteria(SqlConditionNode criteria) {
    }

    public void addCondition(SqlConditionNode condition) {
    }

    public SqlCollection<SqlValueExpression> getParameterList() {
        return parameters;
    }

    public void setParameterList(SqlCollection<SqlValueExpression> parameters) {
        this.parameters = parameters;
    }

    public SqlCollection<SqlCommonTableExpression> getWithClause() {
        return withClause;
    }

    public void setWithClause(SqlCollection<SqlCommonTableExpression> withClause) {
        this.withClause = withClause;
    }

    public SqlCollection<SqlCommonTableExpression> getCommonTableExpressions() {
        return withClause;
    }

    /** The table that alias (or name) stands for in this statement, or null; no alias: the statement's own table. */
    public SqlTable getResolvedTable(String alias) {
        if (alias == null) return getTable();
        for (SqlTable t : SqlUtilities.getTables(this)) {
            if (alias.equalsIgnoreCase(t.getAlias()) || (t.getAlias() == null && alias.equalsIgnoreCase(t.getName()))) return t;
        }
        return null;
    }

    /** The column of this statement named column, from the table that tableAlias stands for. */
    public SqlColumn getResolvedColumn(String tableAlias, String column) {
        for (SqlColumn c : getColumns()) {
            if (!c.equals(column)) continue;
            SqlTable t = c.getTable();
            if (tableAlias == null || t == null || tableAlias.equalsIgnoreCase(t.getValidName()) || tableAlias.equalsIgnoreCase(t.getName())) return c;
        }
        return null;
    }

    public abstract void accept(ISqlQueryVisitor visitor) throws Exception;

    @Override
    public abstract Object clone();

    @SuppressWarnings("unchecked")
    protected void copyFrom(SqlStatement stmt) {
        this.dialect = stmt.dialect;
        this.table = stmt.table == null ? null : (SqlTable) stmt.table.clone();
        this.tableName = stmt.tableName;
        this.columns = stmt.columns == null ? null : (SqlCollection<SqlColumn>) stmt.columns.clone();
        this.parameters = stmt.parameters == null ? null : (SqlCollection<SqlValueExpression>) stmt.parameters.clone();
        this.withClause = stmt.withClause == null ? null : (SqlCollection<SqlCommonTableExpression>) stmt.withClause.clone();
    }

    @Override
    public String toString() {
        try {
            return SqlBuilder.createBuilder(dialect).build(this);
        } catch (Exception e) {
            return getClass().getSimpleName();
        }
    }
}
