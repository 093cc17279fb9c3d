/*
 * Represents a parsed DROP SCHEMA statement. The tokenizer constructor reads the keywords, an
 * optional IF EXISTS flag and a single-token schema name. The getters expose the flag and the
 * name, and clone copies both fields into a fresh instance through copyFrom.
 */
package cdata.sql;

import IxriRo.ExceptionFactory;

/** A SQL DROP SCHEMA statement. Example:
 <br><br>
 DROP SCHEMA IF EXISTS NAME
 */
public class SqlDropSchemaStatement extends SqlStatement {
    private boolean dropIfExists = false;
    private java.lang.String schemaName = "";

    public SqlDropSchemaStatement(Dialect dialect) {
        super(dialect);
    }
    
    /**
     * Expects the tokenizer to be positioned on DROP, which is consumed unchecked. SCHEMA must
     * follow, and IF must be followed by EXISTS, or EnsureNextToken rejects the statement.
     */
    public SqlDropSchemaStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception {
        super(dialect);
        tokenizer.NextToken(); // DROP
        tokenizer.EnsureNextToken("SCHEMA");
        SqlToken token2 = tokenizer.LookaheadToken();
        if (token2.equals("IF")) {
            tokenizer.NextToken(); // IF
            tokenizer.EnsureNextToken("EXISTS");
            dropIfExists = true;
            // Re-reads the lookahead so the name check below sees the token after EXISTS rather
            // than IF.
            token2 = tokenizer.LookaheadToken();
        }
        if (token2.IsEmpty()) {
            throw tokenizer.MalformedSql(ExceptionFactory.message("Expected schema name but statement ended prematurely."));
        }
        // Only one token is taken as the name, e.g. DROP SCHEMA IF EXISTS Sales leaves schemaName
        // as Sales and dropIfExists true.
        schemaName = token2.Value;
        tokenizer.NextToken(); // name
    }

    public boolean getDropIfExists() {
        return dropIfExists;
    }

    public java.lang.String getSchemaName() {
        return schemaName;
    }

    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception {
        // Nothing to visit.
    }

    @Override
    public Object clone() {
        SqlDropSchemaStatement newStmt = new SqlDropSchemaStatement(null);
        newStmt.copyFrom(this);
        return newStmt;
    }

    @Override
    protected void copyFrom(SqlStatement stmt) {
        super.copyFrom(stmt);
        SqlDropSchemaStatement otherStmt = (SqlDropSchemaStatement) stmt;
        this.dropIfExists = otherStmt.dropIfExists;
        this.schemaName = otherStmt.schemaName;
    }
}
