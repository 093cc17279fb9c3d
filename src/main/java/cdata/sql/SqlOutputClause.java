package cdata.sql;

/** OUTPUT columns [INTO table] of UPDATE and DELETE. */
public class SqlOutputClause implements ISqlCloneable {
    private final SqlCollection<SqlColumn> columns;
    private final SqlTable intoTable;

    public SqlOutputClause(SqlCollection<SqlColumn> columns, SqlTable intoTable) {
        this.columns = columns;
        this.intoTable = intoTable;
    }

    public SqlCollection<SqlColumn> getColumns() {
        return columns;
    }

    public SqlTable getIntoTable() {
        return intoTable;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        return new SqlOutputClause((SqlCollection<SqlColumn>) columns.clone(), intoTable);
    }
}
