package cdata.sql;

import IxriRo.SqlParseHelpers;

/**
 * CACHE [target] [WITH option [= value], ...] [statement], or CACHE BEGIN|COMMIT|ROLLBACK
 * TRANSACTION [id]. The statement is the query whose rows are cached (a SELECT, or text passed on
 * unparsed); the options TRUNCATE, DROPEXISTING, KEEPSCHEMA and SCHEMAONLY set the flags of the
 * same name.
 */
public class SqlCacheStatement extends SqlStatement {
    protected SqlCollection<SqlCacheOption> options = new SqlCollection<SqlCacheOption>();
    protected SqlStatement cacheStatement;
    private String transactionKind;
    private String transactionId;

    public SqlCacheStatement(Dialect dialect) {
        super(dialect);
    }

    public SqlCacheStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception {
        super(dialect);
        tokenizer.NextToken(); // CACHE or REPLICATE
        SqlToken t = tokenizer.LookaheadToken();
        if ((t.equals("BEGIN") || t.equals("COMMIT") || t.equals("ROLLBACK")) && !(this instanceof SqlReplicateStatement)) {
            int save = tokenizer.currentPosition();
            tokenizer.NextToken();
            if (tokenizer.LookaheadToken().equals("TRANSACTION")) {
                tokenizer.NextToken();
                transactionKind = t.Value.toUpperCase();
                if (!tokenizer.EOF()) transactionId = tokenizer.NextToken().Value;
                return;
            }
            tokenizer.Backtrack(save);
        }
        if (!t.IsEmpty() && !t.equals("WITH") && !SqlParseHelpers.isQueryNext(tokenizer)) {
            SqlTable target = SqlParseHelpers.parseQualifiedTable(tokenizer, dialect);
            setTable(target);
        }
        if (tokenizer.LookaheadToken().equals("WITH")) {
            tokenizer.NextToken();
            do {
                String name = tokenizer.NextToken().Value;
                SqlExpression value = null;
                if (tokenizer.LookaheadToken().equals("=")) {
                    tokenizer.NextToken();
                    value = SqlParseHelpers.parseExpression(tokenizer, this);
                }
                options.add(new SqlCacheOption(name, value));
            } while (tokenizer.LookaheadToken().equals(",") && tokenizer.NextToken() != null);
        }
        if (!tokenizer.EOF()) {
            if (SqlParseHelpers.isQueryNext(tokenizer)) cacheStatement = SqlParseHelpers.parseQuery(tokenizer, dialect);
            else if (this instanceof SqlReplicateStatement) cacheStatement = selectAll(SqlParseHelpers.parseQualifiedTable(tokenizer, dialect));
            else cacheStatement = new SqlPassThroughStatement(tokenizer, dialect);
        } else if (this instanceof SqlReplicateStatement && getTable() != null) {
            cacheStatement = selectAll((SqlTable) getTable().clone());
        }
    }

    /** REPLICATE of a bare table copies the whole table. */
    private SqlStatement selectAll(SqlTable table) {
        SqlCollection<SqlColumn> all = new SqlCollection<SqlColumn>();
        all.add(new SqlWildcardColumn());
        return new SqlSelectStatement(all, null, null, null, null, false, table, null, false, null, null, false, dialect);
    }

    public SqlCollection<SqlCacheOption> getOptions() {
        return options;
    }

    public void setOptions(SqlCollection<SqlCacheOption> options) {
        this.options = options;
    }

    public SqlStatement getCacheStatement() {
        return cacheStatement;
    }

    public void setCacheStatement(SqlStatement cacheStatement) {
        this.cacheStatement = cacheStatement;
    }

    private boolean hasOption(String name) {
        for (SqlCacheOption o : options) {
            if (o.getOpName().equalsIgnoreCase(name)) return o.getOpValue().evaluate().getValueAsBool(true);
        }
        return false;
    }

    public boolean isTruncate() {
        return hasOption("TRUNCATE");
    }

    public boolean isDropExisting() {
        return hasOption("DROPEXISTING");
    }

    public boolean isKeepSchema() {
        return hasOption("KEEPSCHEMA");
    }

    public boolean isSchemaOnly() {
        return hasOption("SCHEMAONLY");
    }

    public boolean isRenameStatement() {
        return cacheStatement instanceof SqlAlterTableStatement
                && ((SqlAlterTableStatement) cacheStatement).getAlterTableAction() instanceof ReNameTableAction;
    }

    /** The new name a rename statement gives the table. */
    public String getNewTableName() {
        if (!isRenameStatement()) return null;
        SqlTable t = ((ReNameTableAction) ((SqlAlterTableStatement) cacheStatement).getAlterTableAction()).getNameToTable();
        return t == null ? null : t.getName();
    }

    public boolean isTransactionStatement() {
        return transactionKind != null;
    }

    public boolean isOpenTransaction() {
        return "BEGIN".equals(transactionKind);
    }

    public boolean isCommitTransaction() {
        return "COMMIT".equals(transactionKind);
    }

    public boolean isRollbackTransaction() {
        return "ROLLBACK".equals(transactionKind);
    }

    public String getTransactionKind() {
        return transactionKind;
    }

    public String getTransactionId() {
        return transactionId;
    }

    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception {
        if (cacheStatement != null) cacheStatement.accept(visitor);
    }

    @Override
    public Object clone() {
        SqlCacheStatement s = new SqlCacheStatement(dialect);
        s.copyFrom(this);
        return s;
    }

    @Override
    protected void copyFrom(SqlStatement stmt) {
        super.copyFrom(stmt);
        SqlCacheStatement o = (SqlCacheStatement) stmt;
        this.options = new SqlCollection<SqlCacheOption>(o.options);
        this.cacheStatement = o.cacheStatement == null ? null : (SqlStatement) o.cacheStatement.clone();
        this.transactionKind = o.transactionKind;
        this.transactionId = o.transactionId;
    }
}
