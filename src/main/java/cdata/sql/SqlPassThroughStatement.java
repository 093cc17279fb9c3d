package cdata.sql;

/** Statement text that is handed on unparsed: the rest of the input from where parsing stands. */
public class SqlPassThroughStatement extends SqlStatement {
    private String sqlText;

    public SqlPassThroughStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception {
        super(dialect);
        int start = tokenizer.currentPosition();
        this.sqlText = tokenizer.getInputText().substring(start).trim();
        tokenizer.Backtrack(tokenizer.getInputText().length());
    }

    public SqlPassThroughStatement(String sqlText, Dialect dialect) {
        super(dialect);
        this.sqlText = sqlText;
    }

    public String getSqlText() {
        return sqlText;
    }

    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception {
    }

    @Override
    public Object clone() {
        SqlPassThroughStatement s = new SqlPassThroughStatement(sqlText, dialect);
        s.copyFrom(this);
        return s;
    }
}
