package cdata.sql;

/**
 * A table-valued function fn(args) in FROM, or a VALUES list as a derived table (named
 * VALUES_DERIVED_TABLE, one SqlExpressionList per row). Columns are the optional column aliases.
 */
public class SqlTableValues implements ISqlCloneable {
    public static final String VALUES_DERIVED_TABLE = "VALUES_DERIVED_TABLE";
    private final String name;
    private final String alias;
    private final SqlCollection<SqlExpression> values;
    private final SqlCollection<SqlExpression> columns;

    public SqlTableValues(String name, String alias, SqlCollection<SqlExpression> values, SqlCollection<SqlExpression> columns) {
        this.name = name;
        this.alias = alias;
        this.values = values == null ? new SqlCollection<SqlExpression>() : values;
        this.columns = columns;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public SqlCollection<SqlExpression> getValues() {
        return values;
    }

    public SqlCollection<SqlExpression> getColumns() {
        return columns;
    }

    public boolean isValuesList() {
        return VALUES_DERIVED_TABLE.equals(name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        return new SqlTableValues(name, alias, (SqlCollection<SqlExpression>) values.clone(), columns == null ? null : (SqlCollection<SqlExpression>) columns.clone());
    }
}
