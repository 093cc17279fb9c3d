package cdata.sql;

/**
 * A function call: the column name is the function name and the parameters are its arguments,
 * with an optional OVER clause. CASE keeps [operand|null, when, then, ..., else], CAST keeps
 * [value, type name, precision, scale], and COUNT(DISTINCT x) keeps DISTINCT(x) as its argument (named
 * COUNT_DISTINCT(x) once rewritten for a source).
 */
public class SqlFormulaColumn extends SqlColumn {
    protected SqlCollection<SqlExpression> parameters;
    protected SqlOverClause overClause;

    public SqlFormulaColumn(String name, SqlCollection<SqlExpression> parameters) {
        this(name, null, parameters, false, null);
    }

    public SqlFormulaColumn(String name, SqlCollection<SqlExpression> parameters, SqlOverClause overClause) {
        this(name, null, parameters, false, overClause);
    }

    public SqlFormulaColumn(String name, String alias, SqlCollection<SqlExpression> parameters) {
        this(name, alias, parameters, alias != null, null);
    }

    public SqlFormulaColumn(String name, String alias, SqlCollection<SqlExpression> parameters, boolean hasAlias) {
        this(name, alias, parameters, hasAlias, null);
    }

    public SqlFormulaColumn(String name, String alias, SqlCollection<SqlExpression> parameters, boolean hasAlias, SqlOverClause overClause) {
        super(name, alias, hasAlias);
        this.parameters = parameters == null ? new SqlCollection<SqlExpression>() : parameters;
        this.overClause = overClause;
    }

    public SqlCollection<SqlExpression> getParameters() {
        return parameters;
    }

    public SqlOverClause getOverClause() {
        return overClause;
    }

    public boolean isDistinct() {
        return "COUNT_DISTINCT".equalsIgnoreCase(columnName) || parameters.size() == 1 && parameters.get(0) instanceof SqlFormulaColumn
                && "DISTINCT".equalsIgnoreCase(((SqlFormulaColumn) parameters.get(0)).getColumnName());
    }

    @Override
    public SqlExpression getValueExpr() {
        return null;
    }

    @Override
    public SqlExpression getExpr() {
        return this;
    }

    @Override
    public boolean equals(String name) {
        return name != null && hasAlias() && name.equalsIgnoreCase(alias);
    }

    /** Function results are worked out by the engine, not here. */
    @Override
    public boolean isEvaluatable() {
        return false;
    }

    @Override
    public SqlValue evaluate() {
        return SqlValue.getNullValueInstance();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        SqlFormulaColumn c = new SqlFormulaColumn(columnName, alias, (SqlCollection<SqlExpression>) parameters.clone(), aliasWasExplicit, overClause);
        return c;
    }
}
