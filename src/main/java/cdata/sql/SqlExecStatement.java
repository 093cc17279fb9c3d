/*
 * Represents an EXEC call to a stored procedure. The tokenizer constructor reads a possibly
 * qualified procedure name into the inherited table fields. It then parses an optional
 * comma-separated argument list into columns, each pairing a name, or null, with a value
 * expression. Positional values and unassigned named placeholders are also added to the inherited
 * parameters list. getColumns prefers these parsed arguments, and accept visits only the procedure
 * table.
 */
package cdata.sql;

import IxriRo.ExceptionFactory;
import IxriRo.SqlParseHelpers;
import IxriRo.StringUtils;

public class SqlExecStatement extends SqlStatement {
    /**
     * Null when EXEC has no arguments or the dialect-only constructor is used; getColumns then
     * defers to the base class.
     */
    private SqlCollection<SqlColumn> columns;

    public SqlExecStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception {
        super(dialect);
        tokenizer.NextToken(); // EXEC
        parseProcedureName(tokenizer);
        parseArguments(tokenizer);
    }

    /**
     * Builds an EXEC directly from a procedure table and argument columns; tbl must be non-null
     * because its name is read here.
     */
    public SqlExecStatement(SqlTable tbl, SqlCollection<SqlColumn> cols, Dialect dialect) {
        super(dialect);
        this.columns = cols;
        this.table = tbl;
        this.tableName = tbl.getName();
    }
    
    public SqlExecStatement(Dialect dialect) {
        super(dialect);
    }

    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception {
        // Passes only the procedure table to the visitor, not the argument expressions, so table
        // must have been set by a parsing or table constructor first.
        this.table.accept(visitor);
    }
    @Override
    public SqlCollection<SqlColumn> getColumns() {
        if (columns != null)
            return columns;
        else
            return super.getColumns();
    }
    
    @Override
    public Object clone() {
        SqlExecStatement newStmt = new SqlExecStatement(null);
        newStmt.copyFrom(this);
        return newStmt;
    }

    @Override
    protected void copyFrom(SqlStatement stmt) {
        super.copyFrom(stmt);
        SqlExecStatement otherStmt = (SqlExecStatement) stmt;
        // When arguments exist, the copy gets its own collection through clone; a null list stays
        // null.
        this.columns = (otherStmt.columns == null) ? null : (SqlCollection<SqlColumn>) otherStmt.columns.clone();
    }

    /**
     * Parses the procedure name, which may be qualified.
     * 
     * @param tokenizer
     *            The token reader to use.
     * @throws Exception
     *             Thrown if an error occurs.
     */
    protected void parseProcedureName(SqlTokenizer tokenizer) throws Exception {
        SqlTable partialTable = SqlParseHelpers.parseTable(tokenizer, this.dialect);
        // An empty or null name from the helper means no procedure name followed EXEC.
        if (StringUtils.isNullOrEmpty(partialTable.getName())) {
            throw tokenizer.MalformedSql(ExceptionFactory.message("Expected stored procedure name but statement ended prematurely."));
        }
        this.tableName = partialTable.getName();
        this.table = SqlTable.createBuilder(partialTable.getCatalog(), partialTable.getSchema(), this.tableName).build();
    }

    /**
     * Parses the procedure arguments.
     */
    protected void parseArguments(SqlTokenizer tokenizer) throws Exception {
        // The procedure arguments are optional.
        if (tokenizer.EOF())
            return;
        // An empty lookahead is consumed so the tokenizer moves past it, and the statement keeps
        // no argument columns.
        if (tokenizer.LookaheadToken().IsEmpty()) {
            tokenizer.NextToken();
            return;
        }
        this.columns = new SqlCollection<SqlColumn>();
        while (!tokenizer.EOF()) {
            SqlExpression columnNameExpr = null;
            SqlExpression columnValueExpr = null;
            SqlToken token = tokenizer.LookaheadToken();
            if (token.Kind == TokenKind.Parameter) {
                // A bare ? is parsed as a full expression; with no = after it, it becomes a
                // positional value with a null name.
                if (token.equals("?")) {
                    // Parse the expression.
                    columnNameExpr = SqlParseHelpers.parseExpression(tokenizer, this);
                    columnValueExpr = parseAssignedValue(tokenizer);
                    if (columnValueExpr == null) {
                        columnValueExpr = columnNameExpr;
                        columnNameExpr = null;
                    }
                } else {
                    // Named placeholder parameter.
                    columnNameExpr = new SqlValueExpression(token.Value);
                    tokenizer.NextToken();
                    columnValueExpr = parseAssignedValue(tokenizer);
                    if (columnValueExpr == null) {
                        parameters.add((SqlValueExpression)columnNameExpr);
                        columnValueExpr = columnNameExpr;
                        columnNameExpr = null;
                    }
                }
            } else if ((token.Kind == TokenKind.Identifier) || (token.Kind == TokenKind.Keyword)) {
                // Non-placeholder parameter.
                columnNameExpr = new SqlValueExpression(token.Value);
                java.lang.String columnName = token.Value;
                tokenizer.NextToken();
                columnValueExpr = parseAssignedValue(tokenizer);
                if (columnValueExpr == null) {
                    columnValueExpr = new SqlValueExpression(null, new SqlValue(SqlValueType.STRING, columnName));
                    parameters.add((SqlValueExpression)columnValueExpr);
                    columnNameExpr = null;
                }
            } else if (token.Kind == TokenKind.Number) {
                // Number, boolean and null literals carry no name, so each is positional: it is
                // recorded in parameters and then consumed.
                columnValueExpr = new SqlValueExpression(SqlValueType.NUMBER, token.Value);
                parameters.add((SqlValueExpression)columnValueExpr);
                tokenizer.NextToken();
            } else if (token.Kind == TokenKind.Bool) {
                columnValueExpr = new SqlValueExpression(SqlValueType.BOOLEAN, token.Value);
                parameters.add((SqlValueExpression)columnValueExpr);
                tokenizer.NextToken();
            } else if (token.Kind == TokenKind.Null) {
                columnValueExpr = new SqlValueExpression(SqlValue.getNullValueInstance());
                parameters.add((SqlValueExpression)columnValueExpr);
                tokenizer.NextToken();
            } else {
                // Any other token kind is kept as a string value built from its raw text.
                columnValueExpr = new SqlValueExpression(SqlValueType.STRING, token.Value);
                parameters.add((SqlValueExpression)columnValueExpr);
                tokenizer.NextToken();
            }
            // The name is read from the name expression's parameter name, so positional arguments
            // get a null name.
            SqlGeneralColumn column = new SqlGeneralColumn(columnNameExpr == null ? null : ((SqlValueExpression)columnNameExpr).getParameterName(), columnValueExpr);
            this.columns.add(column);
            // Only a comma continues the loop; any other token ends the list and is left
            // unconsumed.
            if (tokenizer.LookaheadToken().equals(",")) {
                tokenizer.NextToken();
                continue;
            }
            break;
        }
    }
    /**
     * Returns null when the next token is not =, which callers use to tell a positional argument
     * from a named one. After =, a parameter token is parsed as a full expression; a number, null
     * or boolean becomes a typed literal, and any other token becomes a string literal. Values
     * returned here are not added to parameters by the callers.
     */
    private SqlExpression parseAssignedValue(SqlTokenizer tokenizer) throws Exception {
        SqlToken token = tokenizer.LookaheadToken();
        SqlExpression ret = null;
        if (token.equals("=")) {
            tokenizer.NextToken();
            token = tokenizer.LookaheadToken();
            if (token.IsParameter()) {
                ret = SqlParseHelpers.parseExpression(tokenizer, this);
            } else {
                if (token.Kind == TokenKind.Number) {
                    ret = new SqlValueExpression(SqlValueType.NUMBER, token.Value);
                    tokenizer.NextToken();
                } else if (token.Kind == TokenKind.Null) {
                    ret = new SqlValueExpression(SqlValue.getNullValueInstance());
                    tokenizer.NextToken();
                } else if (token.Kind == TokenKind.Bool) {
                    ret = new SqlValueExpression(SqlValueType.BOOLEAN, token.Value);
                    tokenizer.NextToken();
                } else {
                    ret = new SqlValueExpression(SqlValueType.STRING, token.Value);
                    tokenizer.NextToken();
                }
            }
        }
        return ret;
    }
}
