/*
 * Parses and holds a SQL DELETE. The tokenizer constructor reads DELETE, an optional FROM, the
 * target table and an output clause. It then reads either a WHERE EXISTS subquery or a general
 * condition followed by the remaining clauses. Visitors walk the table, the criteria and the
 * subquery, in that order. Callers can replace the criteria or AND more onto them, and clone
 * copies the subquery, criteria and output clause by cloning each one.
 */
package cdata.sql;

import IxriRo.SqlParseHelpers;
import IxriRo.ExceptionFactory;
import IxriRo.StringUtils;

public class SqlDeleteStatement extends SqlStatement {

    /**
     * The parser fills this only for the WHERE EXISTS form, and criteria then stays unset.
     */
    private SqlQueryStatement selectQuery; // The source query for WHERE EXISTS.
    private SqlConditionNode criteria;
	private SqlOutputClause outputClause;

    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception {
        // The criteria are passed to the visitor even when no condition was parsed, so visit
        // receives null in that case.
        visitor.visit(this.table);

        // From WHERE clause.
        visitor.visit(criteria);

        // From WHERE EXISTS clause.
        if (selectQuery != null) {
            selectQuery.accept(visitor);
        }
    }

	public SqlOutputClause getOutputClause() {
		return this.outputClause;
	}

    @Override
    public SqlConditionNode getCriteria() {
        return this.criteria;
    }

    @Override
    public void setCriteria(SqlConditionNode criteria) {
        this.criteria = criteria;
    }

    @Override
    public void addCondition(SqlConditionNode condition) {
        // The first condition is stored as it is; later ones are ANDed on, so adding b = 2 to a =
        // 1 gives (a = 1) AND (b = 2).
        if (this.criteria == null) {
            this.criteria = condition;
        } else {
            this.criteria = new SqlCondition(this.criteria, SqlLogicalOperator.And, condition);
        }
    }

    public SqlDeleteStatement(Dialect dialect) {
        super(dialect);
    }

    public SqlDeleteStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception {
        super(dialect);
        tokenizer.EnsureNextIdentifier("DELETE");

        parseTarget(tokenizer);

        // The && stops after one token when it isn't WHERE, or after two otherwise. The saved
        // position lets the else branch rewind in both cases, so condition parsing starts right
        // after the target.
        int beforeCondition = tokenizer.currentPosition();
        boolean isSelectCondition = tokenizer.NextToken().equals("WHERE") && tokenizer.NextToken().equals("EXISTS");
        if (isSelectCondition) {
            this.selectQuery = SqlParseHelpers.parseSubquery(tokenizer, dialect);
        } else {
            tokenizer.Backtrack(beforeCondition);
            this.criteria = SqlParseHelpers.parseCondition(tokenizer, this);
        	SqlParseHelpers.parseRemainder(this, tokenizer);
        }
    }

    public SqlQueryStatement getSelect() {
        return selectQuery;
    }

    public void setSelect(SqlQueryStatement selectQuery) {
        this.selectQuery = selectQuery;
    }

	public void setOutputClause(SqlOutputClause outputClause) {
		this.outputClause = outputClause;
	}

    @Override
    public Object clone() {
        // A null dialect is passed here, and the copy's state comes from copyFrom.
        SqlDeleteStatement clone = new SqlDeleteStatement(null);
        clone.copyFrom(this);
        return clone;
    }

    @Override
    protected void copyFrom(SqlStatement otherStatement) {
        super.copyFrom(otherStatement);
        SqlDeleteStatement other = (SqlDeleteStatement)otherStatement;
        // A field that is null in the source stays null; otherwise the copy gets the field's own
        // clone instead of the same reference.
        this.selectQuery = other.selectQuery == null ? null : (SqlQueryStatement) other.selectQuery.clone();
        this.criteria = other.criteria == null ? null : (SqlConditionNode) other.criteria.clone();
		this.outputClause = other.outputClause == null ? null : (SqlOutputClause) other.outputClause.clone();
    }

    private void parseTarget(SqlTokenizer tokenizer) throws Exception {
        // FROM is optional, so both DELETE t and DELETE FROM t reach parseTable.
        if (tokenizer.LookaheadToken().equals("FROM")) {
            tokenizer.EnsureNextToken("FROM");
        }
        SqlTable table = SqlParseHelpers.parseTable(tokenizer, this.dialect);
        // An empty name stops parsing with a malformed-SQL error rather than building a nameless
        // target.
        if (StringUtils.isEmpty(table.getName())) {
            throw tokenizer.MalformedSql(ExceptionFactory.localize("Expected table name but statement ended prematurely."));
        }
        this.tableName = table.getName();
        // The target is rebuilt from only the catalog, schema and name of the parsed table.
        this.table = SqlTable.createBuilder(table.getCatalog(), table.getSchema(), this.tableName).build();

		// The output clause is read directly after the table, before any WHERE.
		this.outputClause = SqlParseHelpers.parseOutputClause(tokenizer, this);
    }
}
