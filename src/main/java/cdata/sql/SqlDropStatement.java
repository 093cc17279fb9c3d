/*
 * Represents a parsed DROP of a table or view. The constructor maps the keywords after DROP to a
 * target type string. parseTable then reads an optional IF EXISTS and a possibly qualified name,
 * and keeps both the bare name and a table built from catalog, schema and name. Getters and
 * setters expose the flag and the target type, and clone copies both into a new instance through
 * copyFrom.
 */
package cdata.sql;

import IxriRo.ExceptionFactory;
import IxriRo.SqlParseHelpers;

/**
 * 
 * A SQL DROP statement. Examples:
 * <p>
 * <code>
 * DROP TABLE NAME<br>
 * DROP LOCAL VIEW NAME<br>
 * DROP DERIVED VIEW NAME
 * </code>
 * 
 */
public class SqlDropStatement extends SqlStatement {
    private boolean dropIfExist = false;
    /**
     * Stays TABLE for instances built without parsing; every branch of the parsing constructor
     * sets it to one of TABLE, LOCAL VIEW, DERIVED VIEW or VIEW.
     */
    private java.lang.String targetType = "TABLE";

    public boolean getDropIfExist() {
        return dropIfExist;
    }

    public SqlDropStatement(Dialect dialect) {
        super(dialect);
    }
    
    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception {
        // Nothing to do here.
    }

    public SqlDropStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception {
        super(dialect);
        tokenizer.NextToken(); // DROP
        SqlToken lookahead = tokenizer.LookaheadToken();
        if (lookahead.equals("TABLE")) {
            tokenizer.NextToken();
            targetType = "TABLE";
        } else if (lookahead.equals("LOCAL")) {
            tokenizer.NextToken();
            tokenizer.EnsureNextToken("VIEW");
            targetType = "LOCAL VIEW";
        } else if (lookahead.equals("DERIVED")) {
            tokenizer.NextToken();
            tokenizer.EnsureNextToken("VIEW");
            targetType = "DERIVED VIEW";
        } else {
            // Any keyword other than TABLE, LOCAL or DERIVED lands here, so VIEW must come next;
            // e.g. DROP INDEX x is rejected by this check.
            tokenizer.EnsureNextToken("VIEW");
            targetType = "VIEW";
        }
        parseTable(tokenizer);
    }

    @Override
    public Object clone() {
        SqlDropStatement newStmt = new SqlDropStatement(null);
        newStmt.copyFrom(this);
        return newStmt;
    }

    public java.lang.String dropTargetType() {
        return targetType;
    }

    public void setTargetType(java.lang.String type) {
        this.targetType = type;
    }

    public void setDropIfExist(boolean value) {
        this.dropIfExist = value;
    }

    @Override
    protected void copyFrom(SqlStatement stmt) {
        super.copyFrom(stmt);
        SqlDropStatement otherStmt = (SqlDropStatement) stmt;
        this.dropIfExist = otherStmt.dropIfExist;
        this.targetType = otherStmt.targetType;
    }

    private void parseTable(SqlTokenizer tokenizer) throws Exception {
        SqlToken lookahead = tokenizer.LookaheadToken();
        if (lookahead.equals("IF")) {
            tokenizer.NextToken(); // IF
            tokenizer.EnsureNextToken("EXISTS");
            this.dropIfExist = true;
            // Re-reads the lookahead so the empty check applies to the token after EXISTS.
            lookahead = tokenizer.LookaheadToken();
        }
        // Checked after IF EXISTS, so DROP TABLE IF EXISTS with nothing after it is reported as a
        // missing table name.
        if (lookahead.IsEmpty()) {
            throw tokenizer.MalformedSql(ExceptionFactory.message("Expected table name but statement ended prematurely."));
        }
        SqlTable partialTable = SqlParseHelpers.parseTable(tokenizer, this.getDialectProcessor());
        this.tableName = partialTable.getName();
        // Rebuilds the table from just catalog, schema and name, taken from the helper's partial
        // result.
        this.table = SqlTable.createBuilder(partialTable.getCatalog(), partialTable.getSchema(), this.tableName).build();
    }
}
