package cdata.sql;

/**
 * A column reference, [table.]name, or a named column with a value expression (an assignment in
 * UPDATE or INSERT, an argument of EXEC, or an expression in a select list).
 */
public class SqlGeneralColumn extends SqlColumn {
    private SqlTable table;
    private SqlExpression valueExpr;

    private String collation;

    public SqlGeneralColumn(String columnName) {
        this(null, columnName, null, null, false);
    }

    public SqlGeneralColumn(String columnName, SqlExpression valueExpr) {
        this(null, columnName, null, valueExpr, false);
    }

    public SqlGeneralColumn(String columnName, String alias) {
        this(null, columnName, alias, null, alias != null);
    }

    public SqlGeneralColumn(SqlTable table, String columnName) {
        this(table, columnName, null, null, false);
    }

    public SqlGeneralColumn(SqlTable table, String columnName, SqlExpression valueExpr) {
        this(table, columnName, null, valueExpr, false);
    }

    public SqlGeneralColumn(SqlTable table, String columnName, String alias) {
        this(table, columnName, alias, null, alias != null);
    }

    public SqlGeneralColumn(SqlTable table, String columnName, String alias, SqlExpression valueExpr) {
        this(table, columnName, alias, valueExpr, alias != null);
    }

    public SqlGeneralColumn(SqlTable table, String columnName, String alias, SqlExpression valueExpr, boolean hasAlias) {
        this(table, columnName, alias, valueExpr, hasAlias, null);
    }

    public SqlGeneralColumn(SqlTable table, String columnName, String alias, SqlExpression valueExpr, boolean hasAlias, String collation) {
        super(columnName, alias == null ? columnName : alias, hasAlias);
        this.table = table;
        this.valueExpr = valueExpr;
        this.collation = collation;
    }

    public String getCollation() {
        return collation;
    }

    @Override
    public SqlTable getTable() {
        return table;
    }

    public void setTable(SqlTable table) {
        this.table = table;
    }

    @Override
    public SqlExpression getValueExpr() {
        return valueExpr;
    }

    public void setValueExpr(SqlExpression valueExpr) {
        this.valueExpr = valueExpr;
    }

    /** The name with its table qualifier, as written: t.col or col. */
    public String getFullName() {
        return table == null || table.getAlias() == null ? columnName : table.getAlias() + "." + columnName;
    }

    @Override
    public Object clone() {
        SqlGeneralColumn c = new SqlGeneralColumn(columnName);
        c.copyFrom(this);
        return c;
    }

    @Override
    protected void copyFrom(SqlExpression expr) {
        super.copyFrom(expr);
        SqlGeneralColumn o = (SqlGeneralColumn) expr;
        this.table = o.table == null ? null : (SqlTable) o.table.clone();
        this.valueExpr = o.valueExpr == null ? null : (SqlExpression) o.valueExpr.clone();
        this.collation = o.collation;
    }
}
