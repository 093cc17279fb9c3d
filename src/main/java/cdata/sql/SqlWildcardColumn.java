package cdata.sql;

/** The * of a select list, or t.* when a table is given. */
public class SqlWildcardColumn extends SqlColumn {
    private SqlTable table;

    public SqlWildcardColumn() {
        this(null);
    }

    public SqlWildcardColumn(SqlTable table) {
        super("*", "*", false);
        this.table = table;
    }

    @Override
    public SqlTable getTable() {
        return table;
    }

    @Override
    public boolean isEvaluatable() {
        return false;
    }

    @Override
    public Object clone() {
        return new SqlWildcardColumn(table == null ? null : (SqlTable) table.clone());
    }
}
