package cdata.sql;

import IxriRo.SqlParseHelpers;

/**
 * MERGE INTO target [alias] USING source [alias] ON condition
 * [WHEN MATCHED THEN UPDATE SET col = expr, ...] [WHEN NOT MATCHED THEN INSERT (cols) VALUES (exprs)].
 */
public class SqlMergeStatement extends SqlStatement {
    private SqlTable sourceTable;
    private SqlConditionNode condition;
    private SqlCollection<SqlColumn> updateColumns;
    private SqlCollection<SqlColumn> insertColumns;

    public SqlMergeStatement(Dialect dialect) {
        super(dialect);
    }

    public SqlMergeStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception {
        super(dialect);
        tokenizer.EnsureNextIdentifier("MERGE");
        if (tokenizer.LookaheadToken().equals("INTO")) tokenizer.NextToken();
        setTable(SqlParseHelpers.parseAliasedTable(tokenizer, dialect));
        tokenizer.EnsureNextIdentifier("USING");
        this.sourceTable = SqlParseHelpers.parseAliasedTable(tokenizer, dialect);
        tokenizer.EnsureNextIdentifier("ON");
        this.condition = SqlParseHelpers.toCondition(SqlParseHelpers.parseExpression(tokenizer, this));
        while (tokenizer.LookaheadToken().equals("WHEN")) {
            tokenizer.NextToken();
            boolean matched = !tokenizer.LookaheadToken().equals("NOT");
            if (!matched) tokenizer.NextToken();
            tokenizer.EnsureNextIdentifier("MATCHED");
            tokenizer.EnsureNextIdentifier("THEN");
            if (matched) {
                tokenizer.EnsureNextIdentifier("UPDATE");
                tokenizer.EnsureNextIdentifier("SET");
                updateColumns = new SqlCollection<SqlColumn>();
                do {
                    SqlExpression e = SqlParseHelpers.parseExpression(tokenizer, this);
                    if (!(e instanceof SqlCriteria) || !(((SqlCriteria) e).getLeft() instanceof SqlGeneralColumn) || ((SqlCriteria) e).getOperator() != ComparisonType.EQUAL)
                        throw tokenizer.MalformedSql("Expected column=value expression.");
                    SqlGeneralColumn left = (SqlGeneralColumn) ((SqlCriteria) e).getLeft();
                    updateColumns.add(new SqlGeneralColumn(left.getTable(), left.getColumnName(), ((SqlCriteria) e).getRight()));
                } while (tokenizer.LookaheadToken().equals(",") && tokenizer.NextToken() != null);
            } else {
                tokenizer.EnsureNextIdentifier("INSERT");
                tokenizer.EnsureNextToken("(");
                SqlCollection<SqlColumn> names = SqlParseHelpers.parseColumnList(tokenizer, this);
                tokenizer.EnsureNextToken(")");
                tokenizer.EnsureNextIdentifier("VALUES");
                tokenizer.EnsureNextToken("(");
                insertColumns = new SqlCollection<SqlColumn>();
                for (int i = 0; ; i++) {
                    SqlExpression v = SqlParseHelpers.parseExpression(tokenizer, this);
                    if (i >= names.size()) throw tokenizer.MalformedSql("SQL column count does not match.");
                    insertColumns.add(new SqlGeneralColumn(names.get(i).getColumnName(), v));
                    if (!tokenizer.LookaheadToken().equals(",")) break;
                    tokenizer.NextToken();
                }
                tokenizer.EnsureNextToken(")");
                if (insertColumns.size() != names.size()) throw tokenizer.MalformedSql("SQL column count does not match.");
            }
        }
    }

    public SqlTable getSourceTable() {
        return sourceTable;
    }

    public SqlConditionNode getCondition() {
        return condition;
    }

    @Override
    public SqlConditionNode getCriteria() {
        return condition;
    }

    @Override
    public void setCriteria(SqlConditionNode criteria) {
        this.condition = criteria;
    }

    public SqlCollection<SqlColumn> getUpdateColumns() {
        return updateColumns;
    }

    public SqlCollection<SqlColumn> getInsertColumns() {
        return insertColumns;
    }

    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception {
        visitor.visit(this);
        if (table != null) table.accept(visitor);
        if (sourceTable != null) sourceTable.accept(visitor);
        if (condition != null) condition.accept(visitor);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        SqlMergeStatement s = new SqlMergeStatement(dialect);
        s.copyFrom(this);
        s.sourceTable = sourceTable == null ? null : (SqlTable) sourceTable.clone();
        s.condition = condition == null ? null : (SqlConditionNode) condition.clone();
        s.updateColumns = updateColumns == null ? null : (SqlCollection<SqlColumn>) updateColumns.clone();
        s.insertColumns = insertColumns == null ? null : (SqlCollection<SqlColumn>) insertColumns.clone();
        return s;
    }
}
