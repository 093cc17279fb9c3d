package cdata.sql;

/** ALTER COLUMN definition. */
public final class AlterColumnAction extends AlterTableAction {
    public AlterColumnAction(SqlCollection<SqlColumnDefinition> columns) {
        super(SqlAlterOptions.ALTER_COLUMN, columns, true, false, false);
    }
}
