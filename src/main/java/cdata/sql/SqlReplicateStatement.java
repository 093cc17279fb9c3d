package cdata.sql;

/** REPLICATE [target] [WITH option [= value], ...] query|table: copies rows of a query into target. */
public class SqlReplicateStatement extends SqlCacheStatement {
    public SqlReplicateStatement(Dialect dialect) {
        super(dialect);
    }

    public SqlReplicateStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception {
        super(tokenizer, dialect);
    }

    @Override
    public Object clone() {
        SqlReplicateStatement s = new SqlReplicateStatement(dialect);
        s.copyFrom(this);
        return s;
    }
}
