package cdata.sql;

/** What an ALTER TABLE does, with the column definitions it names. */
public class AlterTableAction {
    private final SqlAlterOptions alterOption;
    private SqlCollection<SqlColumnDefinition> columnDefinitions;
    private final boolean hasColumnKeyword;
    private final boolean ifExists;
    private final boolean cascade;

    public AlterTableAction(SqlAlterOptions alterOption) {
        this(alterOption, new SqlCollection<SqlColumnDefinition>(), false, false, false);
    }

    /** hasColumnKeyword: COLUMN was written; ifExists: IF [NOT] EXISTS was written. */
    public AlterTableAction(SqlAlterOptions alterOption, SqlCollection<SqlColumnDefinition> columnDefinitions, boolean hasColumnKeyword, boolean ifExists, boolean cascade) {
        this.alterOption = alterOption;
        this.columnDefinitions = columnDefinitions == null ? new SqlCollection<SqlColumnDefinition>() : columnDefinitions;
        this.hasColumnKeyword = hasColumnKeyword;
        this.ifExists = ifExists;
        this.cascade = cascade;
    }

    public SqlAlterOptions getAlterOption() {
        return alterOption;
    }

    public SqlCollection<SqlColumnDefinition> getColumnDefinitions() {
        return columnDefinitions;
    }

    public void setColumnDefinitions(SqlCollection<SqlColumnDefinition> columnDefinitions) {
        this.columnDefinitions = columnDefinitions;
    }

    public boolean hasColumnKeyword() {
        return hasColumnKeyword;
    }

    public boolean hasIfExists() {
        return ifExists;
    }

    public boolean isCascade() {
        return cascade;
    }
}
