package cdata.sql;

public class SqlInsertStatement extends SqlXsertStatement {
    public SqlInsertStatement(Dialect dialect) {
        super(dialect);
    }

    public SqlInsertStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception {
        super(tokenizer, dialect);
    }

    @Override
    public Object clone() {
        SqlInsertStatement s = new SqlInsertStatement((Dialect) null);
        s.copyFrom(this);
        return s;
    }
}
