package cdata.sql;

/**
 * A column of a statement: a name, an alias and whether the alias was written. Subclasses say
 * what the column computes.
 */
public abstract class SqlColumn extends SqlExpression implements ISqlElement {
    protected String columnName;
    protected String alias;
    protected boolean aliasWasExplicit;

    protected SqlColumn(String columnName, String alias, boolean hasAlias) {
        this.columnName = columnName;
        this.alias = alias;
        this.aliasWasExplicit = hasAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
        this.aliasWasExplicit = alias != null;
    }

    public boolean hasAlias() {
        return aliasWasExplicit;
    }

    /** The table a column reference names; null for computed columns. */
    public SqlTable getTable() {
        return null;
    }

    /** The expression a column computes or is assigned; null for a plain reference. */
    public SqlExpression getValueExpr() {
        return null;
    }

    public SqlExpression getExpr() {
        return getValueExpr();
    }

    /** The name of the column's table, or null. */
    public String getTableName() {
        return getTable() == null ? null : getTable().getName();
    }

    /** table.column when the column names a table, else the column name. */
    public String getFullName() {
        SqlTable t = getTable();
        return t == null ? columnName : t.getValidName() + "." + columnName;
    }

    /** The value the column is assigned (the null value when it can't be worked out here). */
    public SqlValue evaluateValue() {
        SqlExpression e = getValueExpr();
        return e == null || !e.isEvaluatable() ? SqlValue.getNullValueInstance() : e.evaluate();
    }

    public boolean isValueNull() {
        SqlExpression e = getValueExpr();
        return e instanceof SqlValueExpression && !((SqlValueExpression) e).isParameter() && ((SqlValueExpression) e).getValue().isNull();
    }

    public boolean isValueParameter() {
        SqlExpression e = getValueExpr();
        return e instanceof SqlValueExpression && ((SqlValueExpression) e).isParameter();
    }

    private SqlColumnMeta metadata;

    public SqlColumnMeta getMetadata() {
        return metadata;
    }

    public void setMetadata(SqlColumnMeta metadata) {
        this.metadata = metadata;
    }

    /** True when name matches the column's alias or name, case-insensitively. */
    public boolean equals(String name) {
        if (name == null) return false;
        return name.equalsIgnoreCase(alias) || name.equalsIgnoreCase(columnName);
    }

    @Override
    public boolean isEvaluatable() {
        SqlExpression e = getValueExpr();
        return e != null && e != this && e.isEvaluatable();
    }

    @Override
    public SqlValue evaluate() {
        return isEvaluatable() ? getValueExpr().evaluate() : SqlValue.getNullValueInstance();
    }

    @Override
    protected void copyFrom(SqlExpression expr) {
        SqlColumn c = (SqlColumn) expr;
        this.columnName = c.columnName;
        this.alias = c.alias;
        this.aliasWasExplicit = c.aliasWasExplicit;
        this.metadata = c.metadata;
    }

    @Override
    public String toString() {
        return columnName;
    }
}
