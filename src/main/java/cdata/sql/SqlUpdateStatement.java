/*
 * Parses an UPDATE statement from a tokenizer into a target table, a list of assigned columns, and
 * an optional output clause, FROM tables and criteria. It can also parse a parenthesized column
 * list that takes its values from a subquery. The constructor reads the table first and then
 * branches on the next token: SET with plain assignments, or a "(" column list in either position.
 * accept walks the statement, its table, columns, criteria, FROM tables and subquery in that
 * order, and clone builds a deep copy through copyFrom.
 */
package cdata.sql;

import IxriRo.ExceptionFactory;
import IxriRo.SqlParseHelpers;
import IxriRo.StringUtils;

public class SqlUpdateStatement extends SqlStatement {
	private SqlOutputClause outputClause;
	public SqlOutputClause getOutputClause() {
	    return this.outputClause;
	}
	public void setOutputClause(SqlOutputClause outputClause) {
	    this.outputClause = outputClause;
	}

	
	public SqlUpdateStatement(final Dialect dialect) {
		super(dialect);
	}
    private SqlQueryStatement select;
    private SqlCollection<SqlColumn> columns;
    private SqlConditionNode criteria;
    /**
     * Starts as an empty collection, not null, and is replaced only when a FROM follows the
     * assignments.
     */
    private SqlCollection<SqlTable> fromClause = new SqlCollection<SqlTable>();

	/**
     * @throws Exception Thrown when an error occurs during parsing.
	 */
	@SuppressWarnings("deprecation")
	public SqlUpdateStatement(final SqlTokenizer tokenizer, final Dialect dialect) throws Exception {
		super(dialect);
		
		tokenizer.NextToken(); // Discard "UPDATE"
		this.parseTable(tokenizer);
		
		// The next token picks the form: "SET a=1, b=2" goes to assignments, while "SET (a,b) =
		// (SELECT ...)" or "(a,b) ..." with no SET goes to the column-list form, which reads no
		// output clause, FROM, criteria or options.
		final SqlToken nextToken = tokenizer.LookaheadToken();
		if (nextToken.equals("SET")) {
			tokenizer.NextToken(); // Discard "SET"
			if (tokenizer.LookaheadToken().equals(SqlToken.Open.Value)) {
				this.parseColumnsAndSelect(tokenizer, dialect);
			} else {
				this.parseAssignments(tokenizer);
				// The output clause is read after the assignments and before FROM, so it must
				// appear in that position.
				this.outputClause = SqlParseHelpers.parseOutputClause(tokenizer, this);
				if (tokenizer.LookaheadToken().equals("FROM")) {
					tokenizer.NextToken(); // Discard "FROM"
					// A temporary select statement with no dialect only collects the parsed FROM
					// tables, and its tables are then taken over.
					final SqlSelectStatement fromClause = new SqlSelectStatement(null);

					SqlParseHelpers.parseFromClause(dialect, fromClause, tokenizer);
					this.fromClause = fromClause.getTables();
				}
				// Criteria and then options are read last, after any FROM tables.
				this.criteria = SqlParseHelpers.parseCriteria(tokenizer, this);
                SqlParseHelpers.parseOptions(this, tokenizer);
			}
		} else if (nextToken.equals(SqlToken.Open.Value)) {
			this.parseColumnsAndSelect(tokenizer, dialect);
		} else {
			// Any other token after the table name, such as WHERE directly, is rejected.
			throw tokenizer.MalformedSql(ExceptionFactory.format("Incorrect syntax near '{0}'.", new Object[]{nextToken.Value}));
		}
	}
	private void parseColumnsAndSelect(final SqlTokenizer tokenizer, final Dialect dialect) throws Exception {
		// The caller has only looked ahead at the "(", so it is consumed here.
		tokenizer.NextToken(); // Discard open paren "("
		
		this.columns = SqlParseHelpers.parseColumnList(tokenizer, this);
		
		tokenizer.EnsureNextToken(SqlToken.Close.Value);
		
		// The "=" is optional, so both "(a,b) = SELECT ..." and "(a,b) SELECT ..." are accepted.
		if (tokenizer.LookaheadToken().equals("=")) {
			tokenizer.NextToken(); // Discard "="
		}

		// If no query follows, the columns stay set and select stays null.
		if (SqlParseHelpers.isQueryNext(tokenizer)) {
			this.select = SqlParseHelpers.parseQuery(tokenizer, dialect);
			
			// For example, (a,b) with SELECT x,y,z gives 2 against 3 and is rejected.
			if (this.select.getColumns().size() != this.columns.size()) {
				throw tokenizer.MalformedSql(ExceptionFactory.format("SQL column count does not match."));
			}
			
			// Target and source columns pair up by position, so a "*" at any index on either side
			// is rejected.
			for (int i = 0; i < this.columns.size(); ++i) {
				if (this.columns.get(i).getColumnName().equals("*") ||
						this.select.getColumns().get(i).getColumnName().equals("*")) {
					throw ExceptionFactory.createException("Column name '*' cannot be used for UPDATE-SELECT query.");
				}
			}
		}
	}
	@Override
	public void accept(final ISqlQueryVisitor visitor) throws Exception {
		// Visits the statement itself, then the target table, each column, the criteria, each FROM
		// table, and finally delegates to the subquery.
		visitor.visit(this);
		
		visitor.visit(this.table);
		for (final SqlColumn column : this.columns) {
			visitor.visit(column);
		}
		visitor.visit(this.criteria);
		if (this.fromClause != null) {
			for (final SqlTable table : this.fromClause) {
				visitor.visit(table);
			}
		}
		
		if (this.select != null) {
			this.select.accept(visitor);
		}
	}
	@Override
	public SqlCollection<SqlColumn> getColumns() {
		// Falls back to the base class when no columns were parsed or set, as with the
		// dialect-only constructor.
		if (this.columns != null) {
			return this.columns;
		}
		
		return super.getColumns();
	}
	@Override
	public void setColumns(final SqlCollection<SqlColumn> columns) {
		this.columns = columns;
	}

	@Override
	public SqlConditionNode getCriteria() {
		return this.criteria;
	}
	@Override
	public void setCriteria(final SqlConditionNode criteria) {
		this.criteria = criteria;
	}
	@Override
	public void addCondition(final SqlConditionNode condition) {
		// The first condition becomes the criteria. Later ones are ANDed on, so adding b=2 to a=1
		// gives And(a=1, b=2), and further calls nest on the left.
		if (this.criteria == null) {
			this.criteria = condition;
		} else {
			this.criteria = new SqlCondition(this.criteria, SqlLogicalOperator.And, condition);
		}
	}
	public SqlQueryStatement getSelect() {
		return this.select;
	}
    public SqlCollection<SqlTable> getFromClause() {
        return this.fromClause;
    }
	public void setFromClause(final SqlCollection<SqlTable> fromClause) {
		this.fromClause = fromClause;
	}
	@Override
	public Object clone() {
		final SqlUpdateStatement stmt = new SqlUpdateStatement(null);
		stmt.copyFrom(this);
		return stmt;
	}
	@SuppressWarnings("unchecked")
	@Override
    protected void copyFrom(final SqlStatement from) {
		super.copyFrom(from);
		
		final SqlUpdateStatement other = (SqlUpdateStatement) from;
		// Each nullable part is cloned when present and left null otherwise.
		this.select = other.select == null ? null : (SqlQueryStatement) other.select.clone();
		this.columns = other.columns == null ? null : (SqlCollection<SqlColumn>) other.columns.clone();
		this.criteria = other.criteria == null ? null : (SqlConditionNode) other.criteria.clone();
		this.fromClause = (SqlCollection<SqlTable>) other.fromClause.clone();
		
		this.outputClause = other.outputClause == null ? null : (SqlOutputClause)other.outputClause.clone();
    }
	private void parseTable(final SqlTokenizer tokenizer) throws Exception {
		final SqlTable table = SqlParseHelpers.parseTable(tokenizer, this.dialect);
		
		// A missing name, for example "UPDATE" with nothing after it, ends parsing with an error.
		if (StringUtils.isNullOrEmpty(table.getName())) {
			throw tokenizer.MalformedSql(ExceptionFactory.format("Expected table name but statement ended prematurely."));
		}
		
		this.tableName = table.getName();
		// Only the catalog, schema and name of the parsed table are carried into the stored table.
		this.table = SqlTable.createBuilder(table.getCatalog(), table.getSchema(), this.tableName)
            .build();
	}
	@SuppressWarnings("deprecation")
	private void parseAssignments(final SqlTokenizer tokenizer) throws Exception {
		this.columns = new SqlCollection<>();
		
		SqlExpression expression; 
		for (;;) {
			// The starting token is kept only so the error message can name it.
			final SqlToken token = tokenizer.LookaheadToken();
			expression = SqlParseHelpers.parseExpression(tokenizer, this);
			// Each item is parsed as a general expression and must be a comparison with a column
			// on the left: "a = 1" passes, while "1 = a" fails here and "a > 1" fails on the
			// operator check.
			if (!(expression instanceof SqlCriteria) || !(((SqlCriteria)expression).getLeft() instanceof SqlGeneralColumn)) {
				throw tokenizer.MalformedSql(ExceptionFactory.format("Expected column=value expression but found '{0}'.", new Object[]{token.Value}));
			}
			if (((SqlCriteria)expression).getOperator() != ComparisonType.EQUAL) {
				throw tokenizer.MalformedSql(ExceptionFactory.format("Expected '=' but found '{0}'.", new Object[]{((SqlCriteria)expression).getOperatorAsString()}));
			}
			
			final SqlCriteria criteria = (SqlCriteria) expression;
			final SqlGeneralColumn left = (SqlGeneralColumn) criteria.getLeft();
			// The stored column is named after the left side and carries the right-hand expression
			// as its value.
			final SqlGeneralColumn col = new SqlGeneralColumn(left.getTable(), left.getColumnName(), criteria.getRight());
			this.columns.add(col);
			
			// A comma continues the list. Anything else ends it and leaves that token, such as
			// FROM or WHERE, for the caller.
			if (tokenizer.LookaheadToken().equals(",")) {
				tokenizer.NextToken(); // Discard comma
			} else {
				break;
			}
		}
	}
}
