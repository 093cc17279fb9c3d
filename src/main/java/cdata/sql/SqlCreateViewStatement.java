/*
 * Parses and holds CREATE [LOCAL | DERIVED] VIEW name [(columns)] AS query. parseView reads the
 * parts in that order, setting at most one of the LOCAL and DERIVED flags, then the view table and
 * name, an optional column list and the defining query. The dialect-only constructor leaves every
 * field at its default, for the setters or clone to fill.
 */
package cdata.sql;

import IxriRo.SqlParseHelpers;

public class SqlCreateViewStatement extends SqlStatement{

    private boolean localView = false;
    private boolean derivedView = false;
    private SqlCollection<SqlColumn> columns = null;
    private SqlQueryStatement viewQuery = null;

    public SqlCreateViewStatement(SqlTokenizer p_sqlTokenizer, Dialect dialect)throws Exception{
        super(dialect);
        parseView(p_sqlTokenizer);
    }

    public SqlCreateViewStatement(Dialect dialect){
        super(dialect);
    }

    public void setViewQry(SqlQueryStatement arg){
        this.viewQuery = arg;
    }

    public void setLocalView(boolean arg){
        this.localView = arg;
    }

    private void parseView(SqlTokenizer p_sqlTokenizer)throws Exception{
        SqlToken t;
        // Consumes the leading CREATE token unchecked.
        p_sqlTokenizer.NextToken();

        t = p_sqlTokenizer.LookaheadToken();

        if (t.equals("LOCAL")){
            p_sqlTokenizer.NextToken();
            this.localView = true;
        } else if (t.equals("DERIVED")){
            p_sqlTokenizer.NextToken();
            this.derivedView = true;
        }
        p_sqlTokenizer.EnsureNextToken("VIEW");
        table = SqlParseHelpers.parseTable(p_sqlTokenizer, dialect);
        tableName = table.getName();
        t = p_sqlTokenizer.LookaheadToken();
        if (t.equals(SqlToken.Open)){
            p_sqlTokenizer.NextToken();
            // The column list is parsed with this statement as context; columns stays null when no
            // parenthesized list follows the view name.
            columns = SqlParseHelpers.parseColumnList(p_sqlTokenizer, this);
            p_sqlTokenizer.EnsureNextToken(SqlToken.Close.Value);
        }
        p_sqlTokenizer.EnsureNextToken("AS");
        viewQuery = SqlParseHelpers.parseQueryStatement(p_sqlTokenizer, dialect);
    }
    /**
     * No visitor callback is made for this statement.
     */
    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception{
    }

    @Override
    public Object clone(){
        SqlCreateViewStatement stmt = new SqlCreateViewStatement(null);
        stmt.copyFrom(this);
        return stmt;
    }

    @Override
    public SqlCollection<SqlColumn> getColumns(){
        return columns;
    }

    public SqlQueryStatement getViewQuery(){
        return viewQuery;
    }

    public boolean isLocalView(){
        return localView;
    }
    public boolean isDerivedView(){
        return derivedView;
    }

    /**
     * Unlike the table statement, copyFrom shares the source's column collection and view query
     * instead of cloning them, so changes made through either statement show in both.
     */
    @Override
    protected void copyFrom(SqlStatement stmt){
        super.copyFrom(stmt);
        SqlCreateViewStatement view = (SqlCreateViewStatement)stmt;
        columns = view.getColumns();
        viewQuery = view.getViewQuery();
        localView = view.isLocalView();
        derivedView = view.isDerivedView();
    }

}
