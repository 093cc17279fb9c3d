package cdata.sql;

/** ALTER TABLE [IF EXISTS] table action. */
public class SqlAlterTableStatement extends SqlStatement {
    private boolean ifExists;
    private AlterTableAction action;

    public SqlAlterTableStatement(Dialect dialect) {
        super(dialect);
    }

    public SqlAlterTableStatement(boolean ifExists, AlterTableAction action) {
        super(null);
        this.ifExists = ifExists;
        this.action = action;
    }

    public boolean getIfExists() {
        return ifExists;
    }

    public boolean hasIfExists() {
        return ifExists;
    }

    public void setIfExists(boolean ifExists) {
        this.ifExists = ifExists;
    }

    public AlterTableAction getAlterTableAction() {
        return action;
    }

    public void setAlterTableAction(AlterTableAction action) {
        this.action = action;
    }

    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception {
        if (table != null) table.accept(visitor);
    }

    @Override
    public Object clone() {
        SqlAlterTableStatement s = new SqlAlterTableStatement(ifExists, action);
        s.copyFrom(this);
        return s;
    }
}
