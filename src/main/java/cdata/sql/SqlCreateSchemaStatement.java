/*
 * Parses and holds CREATE SCHEMA [IF NOT EXISTS] name, keeping the name and the if-not-exists
 * flag. The parsing constructor consumes tokens in that order and leaves the tokenizer just after
 * the schema name. The dialect-only constructor leaves an empty name, which clone then fills
 * through copyFrom.
 */
package cdata.sql;

import IxriRo.Messages;

public class SqlCreateSchemaStatement extends SqlStatement {
    private boolean createIfNotExists = false;
    private String schemaName = "";

    public SqlCreateSchemaStatement(Dialect dialect){
        super(dialect);
    }

    public SqlCreateSchemaStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception{
        super(dialect);
        // Consumes the first token, the leading CREATE keyword, without checking it.
        tokenizer.NextToken();
        tokenizer.EnsureNextToken("SCHEMA");
        SqlToken t = tokenizer.LookaheadToken();
        if(t.equals("IF")){
            tokenizer.NextToken();
            tokenizer.EnsureNextToken("NOT");
            tokenizer.EnsureNextToken("EXISTS");
            createIfNotExists = true;
            t = tokenizer.LookaheadToken();
        }
        // The name comes from lookahead after the optional IF NOT EXISTS, so an empty token here
        // means the input ended.
        if(t.IsEmpty()){
            throw tokenizer.MalformedSql(Messages.localize("Expected schema name but statement ended prematurely."));
        }
        schemaName = t.Value;
        tokenizer.NextToken();
    }

    public String getSchemaName(){
        return schemaName;
    }
    public boolean getCreateIfNotExists(){
        return createIfNotExists;
    }
    /**
     * No visitor callback is made for this statement.
     */
    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception{
    }
    @Override
    public Object clone(){
        SqlCreateSchemaStatement stmt = new SqlCreateSchemaStatement(null);
        stmt.copyFrom(this);
        return stmt;
    }
    @Override
    protected void copyFrom(SqlStatement stmt){
        super.copyFrom(stmt);
        SqlCreateSchemaStatement schema = (SqlCreateSchemaStatement)stmt;
        createIfNotExists = schema.createIfNotExists;
        schemaName = schema.schemaName;
    }

}
