/*
 * Represents a GETDELETED FROM query. The constructor reads the table name and optional WHERE
 * criteria, then parses ORDER BY, LIMIT and OFFSET into a temporary SqlSelectStatement and copies
 * the results back. addCondition can extend the criteria with AND, and accept visits the table and
 * then the criteria. clone gives an instance whose criteria, order list and limit and offset
 * expressions are clones of the source's.
 */
package cdata.sql;

import IxriRo.ExceptionFactory;
import IxriRo.SqlParseHelpers;

public class SqlGetDeletedStatement extends SqlStatement {
    /**
     * Null when no WHERE was parsed; addCondition then starts it from the first condition added.
     */
    private SqlConditionNode criteria;
    protected SqlCollection<SqlOrderSpec> orderBy = new SqlCollection<SqlOrderSpec>();
    protected SqlExpression limitExpr;
    protected SqlExpression offsetExpr;

    public SqlGetDeletedStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception {
        super(dialect);
        // The GETDELETED token is consumed unchecked; FROM must follow it.
        tokenizer.NextToken(); // GETDELETED
        tokenizer.EnsureNextToken("FROM");
        parseFromTable(tokenizer);
        this.criteria = SqlParseHelpers.parseCriteria(tokenizer, this);
        // Parse the ORDER BY, LIMIT and OFFSET clauses through a helper SELECT statement.
        SqlSelectStatement select = new SqlSelectStatement(this.getDialectProcessor());
        // ORDER BY comes first.
        SqlParseHelpers.parseOrderBy((SqlQueryStatement) select, tokenizer);
        // Parse LIMIT BY and/or OFFSET.
        int tokenPos = tokenizer.currentPosition();
        // Without a dialect no LIMIT syntax is tried, and parsing goes straight to OFFSET.
        if (dialect != null) {
            dialect.parseLimit(tokenizer, select);
        }
        // If LIMIT clause wasn't parsed, try parsing OFFSET clause.
        if (tokenizer.currentPosition() == tokenPos) {
            // Runs only when parseLimit left the position unchanged; if LIMIT consumed tokens,
            // OFFSET is not parsed separately here.
            SqlParseHelpers.parseOffset(select, tokenizer);
        }
        // Copy back Order By, Limit and Offset clauses.
        this.orderBy = select.getOrderBy();
        this.limitExpr = select.getLimitExpr();
        this.offsetExpr = select.getOffsetExpr();
    }

    public SqlGetDeletedStatement(Dialect dialect) {
        super(dialect);
    }

    @Override
    public Object clone() {
        SqlGetDeletedStatement newStmt = new SqlGetDeletedStatement(null);
        newStmt.copyFrom(this);
        return newStmt;
    }

    @Override
    protected void copyFrom(SqlStatement stmt) {
        super.copyFrom(stmt);
        SqlGetDeletedStatement otherStmt = (SqlGetDeletedStatement) stmt;
        this.criteria = otherStmt.criteria == null ? null : (SqlConditionNode) otherStmt.criteria.clone();
        this.orderBy = otherStmt.orderBy == null ? null : (SqlCollection<SqlOrderSpec>) otherStmt.orderBy.clone();
        this.limitExpr = otherStmt.limitExpr == null ? null : (SqlExpression) otherStmt.limitExpr.clone();
        this.offsetExpr = otherStmt.offsetExpr == null ? null : (SqlExpression) otherStmt.offsetExpr.clone();
    }

    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception {
        // Table stays null only for instances built without parsing; the visitor sees the table
        // before the criteria.
        if (this.table != null) {
                this.table.accept(visitor);
        }
        if (criteria != null)
            criteria.accept(visitor);
    }

    @Override
    public SqlConditionNode getCriteria() {
        return criteria;
    }

    @Override
    public void setCriteria(SqlConditionNode value) {
        criteria = value;
    }

    /**
     * Adds a condition to the statement's criteria, joined to any existing criteria with AND.
     * 
     * @param append
     *            The condition to add.
     */
    @Override
    public void addCondition(SqlConditionNode append) {
        if (this.criteria == null) {
            this.criteria = append;
        } else {
            // Nests to the left, e.g. existing A plus B gives (A AND B), and a later C gives ((A
            // AND B) AND C).
            this.criteria = new SqlCondition(this.criteria, SqlLogicalOperator.And, append);
        }
    }

    public void setOrderBy(SqlCollection<SqlOrderSpec> orderBy) {
        this.orderBy = orderBy;
    }

    public SqlCollection<SqlOrderSpec> getOrderBy() {
        return orderBy;
    }

    public void setLimitExpr(SqlExpression limitExpr) {
        this.limitExpr = limitExpr;
    }

    public SqlExpression getLimitExpr() {
        return limitExpr;
    }

    public void setOffsetExpr(SqlExpression offsetExpr) {
        this.offsetExpr = offsetExpr;
    }

    public SqlExpression getOffsetExpr() {
        return offsetExpr;
    }

    /**
     * Parses the table name that follows FROM.
     *
     * @param tokenizer
     *            The token reader to use.
     * @throws Exception
     *             Thrown if an error occurs.
     */
    private void parseFromTable(SqlTokenizer tokenizer) throws Exception {
        SqlToken token2 = tokenizer.LookaheadToken();
        if (token2.IsEmpty()) {
            throw tokenizer.MalformedSql(ExceptionFactory.message("Expected table name but statement ended prematurely."));
        }
        // Rejects WHERE directly after FROM with its own message, so GETDELETED FROM WHERE x = 1
        // reports the missing table name.
        if (token2.equals("WHERE")) {
            throw tokenizer.MalformedSql(ExceptionFactory.message("Expected table name before WHERE keyword."));
        }
        SqlTable partialTable = SqlParseHelpers.parseTable(tokenizer, this.getDialectProcessor());
        this.tableName = partialTable.getName();
        // Keeps only catalog, schema and name from the helper's partial table.
        this.table = SqlTable.createBuilder(partialTable.getCatalog(), partialTable.getSchema(), this.tableName).build();
    }
}
