package cdata.sql;

import IxriRo.SqlParseHelpers;

/** CALL proc(arg, ...) or {CALL proc(arg, ...)}; the arguments are the parameter list. */
public class SqlCallSPStatement extends SqlStatement {
    public SqlCallSPStatement(Dialect dialect) {
        super(dialect);
    }

    public SqlCallSPStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception {
        super(dialect);
        boolean brace = tokenizer.LookaheadToken().equals("{");
        if (brace) tokenizer.NextToken();
        if (tokenizer.LookaheadToken().equals("?")) {
            tokenizer.NextToken();
            tokenizer.EnsureNextToken("=");
        }
        tokenizer.EnsureNextIdentifier("CALL");
        SqlTable t = SqlParseHelpers.parseQualifiedTable(tokenizer, dialect);
        setTable(SqlTable.createBuilder(t.getCatalog(), t.getSchema(), t.getName()).build());
        SqlCollection<SqlValueExpression> args = new SqlCollection<SqlValueExpression>();
        if (tokenizer.LookaheadToken().equals("(")) {
            tokenizer.NextToken();
            if (!tokenizer.LookaheadToken().equals(")")) {
                do {
                    SqlExpression e = SqlParseHelpers.parseExpression(tokenizer, this);
                    if (!(e instanceof SqlValueExpression)) throw tokenizer.MalformedSql("Procedure arguments must be values or parameters.");
                    args.add((SqlValueExpression) e);
                } while (tokenizer.LookaheadToken().equals(",") && tokenizer.NextToken() != null);
            }
            tokenizer.EnsureNextToken(")");
        }
        // The arguments, parameters and literals alike, in order, are the parameter list.
        parameters = args;
        if (brace) tokenizer.EnsureNextToken("}");
    }

    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception {
        if (table != null) table.accept(visitor);
    }

    @Override
    public Object clone() {
        SqlCallSPStatement s = new SqlCallSPStatement(dialect);
        s.copyFrom(this);
        return s;
    }
}
