/*
 * Parses and holds a CREATE TABLE statement: an optional type made of words before TABLE, IF NOT
 * EXISTS, a qualified table name, either an AS query or a column definition list, and an optional
 * ON COMMIT ... ROWS clause. The parsing constructor reads these parts in that fixed order,
 * calling the empty parseOptions hook between name and body for subclasses. Setters let callers
 * build the same state without parsing, and clone goes through copyFrom, which clones the column
 * list and subquery.
 */
package cdata.sql;

import IxriRo.SqlParseHelpers;
import IxriRo.Messages;

public class SqlCreateTableStatement extends SqlStatement{
    private SqlCollection<SqlColumnDefinition> columnDefinitions;
    private boolean ifNotExists;
    private String tableType;
    private SqlQueryStatement subQuery;
    private String commitType;

    public boolean getCreateIfNotExists(){
        return this.ifNotExists;
    }

    public String getTableType(){
        return this.tableType;
    }

    public void setTableType(String arg){
        this.tableType = arg;
    }

    public void setCommitType(String arg){
        this.commitType = arg;
    }

    public String getCommitType(){
        return this.commitType;
    }

    public SqlCollection<SqlColumnDefinition> getColumnDefinitions(){
        return this.columnDefinitions;
    }

    public SqlQueryStatement getSubQuery(){
        return this.subQuery;
    }

    public void setColumnDefinition(SqlCollection<SqlColumnDefinition> column){
        this.columnDefinitions = column;
    }

    public void setIfNotExists(boolean arg){
        this.ifNotExists = arg;
    }

    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception{
    }

    public SqlCreateTableStatement(Dialect processor){
        super(processor);
        this.columnDefinitions = new SqlCollection();
        this.ifNotExists = false;
        this.tableType = "";
        this.subQuery = null;
        this.commitType = null;
    }

    public SqlCreateTableStatement(SqlTokenizer p_sqlTokenizer, Dialect dialect) throws Exception{
        super(dialect);
        this.columnDefinitions = new SqlCollection();
        this.ifNotExists = false;
        this.tableType = "";
        this.subQuery = null;
        this.commitType = null;


        // Consumes the leading CREATE token without checking it.
        p_sqlTokenizer.NextToken();
        SqlToken t = p_sqlTokenizer.LookaheadToken();


        // Words before TABLE make up the table type
        while ((!t.equals("TABLE")) && (!t.IsEmpty())){
            // Example: CREATE GLOBAL TEMPORARY TABLE gives tableType "GLOBAL TEMPORARY"; the loop
            // also stops at end of input.
            if ((this.tableType != null) && (this.tableType.length() != 0)){
                this.tableType = (this.tableType + " " + t.Value);
            } else{
                this.tableType = t.Value;
            }

            p_sqlTokenizer.NextToken();
            t = p_sqlTokenizer.LookaheadToken();
        }


        p_sqlTokenizer.EnsureNextIdentifier("TABLE");

        parseTableName(p_sqlTokenizer);

        parseOptions(p_sqlTokenizer);
        // A body starting with AS is parsed as a query and leaves columnDefinitions empty;
        // otherwise definitions are added to the existing collection.
        if (p_sqlTokenizer.LookaheadToken().equals("AS")){
            p_sqlTokenizer.NextToken();
            this.subQuery = SqlParseHelpers.parseQueryStatement(p_sqlTokenizer, dialect);
        } else{
            SqlParseHelpers.parseColumnDefinitions(p_sqlTokenizer, this.columnDefinitions, this.dialect);
        }


        if (p_sqlTokenizer.LookaheadToken().equals("ON")){
            p_sqlTokenizer.NextToken();
            p_sqlTokenizer.EnsureNextIdentifier("COMMIT");
            // The word between COMMIT and ROWS is stored as-is without checking it against a fixed
            // set.
            t = p_sqlTokenizer.NextToken();
            this.commitType = t.Value;
            p_sqlTokenizer.EnsureNextIdentifier("ROWS");
        }
    }

    /**
     * Runs after the table name and before the body; the base version consumes no tokens.
     */
    protected void parseOptions(SqlTokenizer p_sqlTokenizer) throws Exception{
    }

    private void parseTableName(SqlTokenizer p_sqlTokenizer) throws Exception{
        SqlToken t = p_sqlTokenizer.LookaheadToken();
        if (t.equals("IF")){
            p_sqlTokenizer.NextToken();
            p_sqlTokenizer.EnsureNextToken("NOT");
            p_sqlTokenizer.EnsureNextToken("EXISTS");
            this.ifNotExists = true;
            t = p_sqlTokenizer.LookaheadToken();
        }
        SqlTable tbl;
        // Empty lookahead after the optional IF NOT EXISTS means the statement ended before any
        // name.
        if (t.IsEmpty()){
            throw p_sqlTokenizer.MalformedSql(Messages.localize("Expected table name but statement ended prematurely."));
        }
        // tableName and table are inherited fields; the stored table is rebuilt from only catalog,
        // schema and name.
        tbl = SqlParseHelpers.parseQualifiedTable(p_sqlTokenizer, getDialectProcessor());
        this.tableName = tbl.getName();
        this.table = SqlTable.createBuilder(tbl.getCatalog(), tbl.getSchema(), this.tableName).build();
    }

    @Override
    public Object clone(){
        SqlCreateTableStatement stmt = new SqlCreateTableStatement(null);
        stmt.copyFrom(this);
        return stmt;
    }

    @Override
    protected void copyFrom(SqlStatement stmt){
        super.copyFrom(stmt);
        SqlCreateTableStatement createStmt = (SqlCreateTableStatement)stmt;

        // Column definitions and the subquery are cloned rather than shared; flags and strings are
        // copied directly.
        this.columnDefinitions = (createStmt.columnDefinitions == null ? null : (SqlCollection)createStmt.columnDefinitions.clone());

        this.ifNotExists = createStmt.ifNotExists;
        this.tableType = createStmt.tableType;
        this.subQuery = (createStmt.getSubQuery() == null ? null : (SqlQueryStatement)createStmt.getSubQuery().clone());
        this.commitType = createStmt.commitType;
    }
}
