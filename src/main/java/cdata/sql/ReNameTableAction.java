package cdata.sql;

/** RENAME TO table. */
public final class ReNameTableAction extends AlterTableAction {
    private SqlTable tableTo;

    public ReNameTableAction(SqlTable tableTo) {
        super(SqlAlterOptions.RENAME_TABLE);
        this.tableTo = tableTo;
    }

    public SqlTable getNameToTable() {
        return tableTo;
    }

    /** Sets the new name (the modifier calls it under this name). */
    public void getTableTo(SqlTable table) {
        this.tableTo = table;
    }
}
