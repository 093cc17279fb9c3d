package cdata.sql;

/** ADD [COLUMN] [IF NOT EXISTS] definitions. */
public final class AddColumnAction extends AlterTableAction {
    public AddColumnAction(SqlCollection<SqlColumnDefinition> columns, boolean hasColumnKeyword, boolean ifNotExists) {
        super(SqlAlterOptions.ADD_COLUMN, columns, hasColumnKeyword, ifNotExists, false);
    }
}
