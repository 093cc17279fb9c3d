package cdata.sql;

/** SELECT columns INTO target FROM ...: a select whose rows go to another table. */
public class SqlSelectIntoStatement extends SqlSelectStatement {
    private SqlTable intoTable;

    public SqlSelectIntoStatement(Dialect dialect) {
        super(dialect);
    }

    public SqlTable getIntoTable() {
        return intoTable;
    }

    public void setIntoTable(SqlTable intoTable) {
        this.intoTable = intoTable;
    }

    @Override
    public Object clone() {
        SqlSelectIntoStatement s = new SqlSelectIntoStatement(dialect);
        s.copyFrom(this);
        s.intoTable = intoTable == null ? null : (SqlTable) intoTable.clone();
        return s;
    }
}
