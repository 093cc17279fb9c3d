package cdata.sql;

/** A window function with its null treatment ("IGNORE NULLS", "RESPECT NULLS" or null). */
public class SqlAnalyticFormulaColumn extends SqlFormulaColumn {
    private final String nullPolicy;

    public SqlAnalyticFormulaColumn(String name, SqlCollection<SqlExpression> parameters, SqlOverClause overClause, String nullPolicy) {
        this(name, null, parameters, false, overClause, nullPolicy);
    }

    public SqlAnalyticFormulaColumn(String name, String alias, SqlCollection<SqlExpression> parameters, boolean hasAlias, SqlOverClause overClause, String nullPolicy) {
        super(name, alias, parameters, hasAlias, overClause);
        this.nullPolicy = nullPolicy;
    }

    public boolean isIgnoreNulls() {
        return nullPolicy != null && nullPolicy.toUpperCase().startsWith("IGNORE");
    }

    public String getNullPolicy() {
        return nullPolicy;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        return new SqlAnalyticFormulaColumn(columnName, alias, (SqlCollection<SqlExpression>) parameters.clone(), aliasWasExplicit, overClause, nullPolicy);
    }
}
