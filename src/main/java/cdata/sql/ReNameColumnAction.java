package cdata.sql;

/** RENAME COLUMN from TO to. */
public final class ReNameColumnAction extends AlterTableAction {
    private final SqlColumn from;
    private final SqlColumn to;

    public ReNameColumnAction(SqlColumn from, SqlColumn to) {
        super(SqlAlterOptions.RENAME_COLUMN);
        this.from = from;
        this.to = to;
    }

    public SqlColumn getFromColumn() {
        return from;
    }

    public SqlColumn getToColumn() {
        return to;
    }
}
