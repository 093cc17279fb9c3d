package cdata.sql;

/** name [(columns)] AS (query) of a WITH clause. */
public class SqlCommonTableExpression implements ISqlCloneable {
    private final String name;
    private final SqlCollection<SqlColumn> columns;
    private final SqlQueryStatement query;

    public SqlCommonTableExpression(String name, SqlCollection<SqlColumn> columns, SqlQueryStatement query) {
        this.name = name;
        this.columns = columns;
        this.query = query;
    }

    public String getName() {
        return name;
    }

    public SqlCollection<SqlColumn> getColumns() {
        return columns;
    }

    public SqlQueryStatement getQuery() {
        return query;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        return new SqlCommonTableExpression(name, columns == null ? null : (SqlCollection<SqlColumn>) columns.clone(), query == null ? null : (SqlQueryStatement) query.clone());
    }
}
