/*
 * Parses a PIVOT or UNPIVOT clause that follows a table reference, and writes it back out as SQL
 * text. readPivotTable reads the keyword, then the value columns up to FOR, then the FOR column
 * list. It then reads the IN list, choosing the grouped or the single form by the number of FOR
 * columns, and then the optional alias, and attaches all of this as a PivotClause to a rebuilt
 * table. buildPivot renders that clause through an IdentifierQuoter. It relies on the same shapes:
 * in the grouped form there is one expression array per group, and in the single form one array
 * holds every value. In both forms the aliases in inAliases line up with the values by index.
 */
package cdata.sql;

import IxriRo.IdentifierQuoter;
import IxriRo.ProcedureNameParser;
import IxriRo.ErrorFactory;
import IxriRo.StringUtils;

public class SqlPIVOTExtension {

    /**
     * Reads the value columns and leaves the tokenizer after FOR. The shared column reader can
     * take FOR as the alias of the last column, as in SUM(Amount) FOR Region. In that case the
     * text from startPos to the current position is parsed again with a fresh tokenizer, after its
     * trailing FOR is cut off. The outer tokenizer already sits past FOR, so no EnsureNextToken is
     * needed there.
     */
    private static SqlCollection<SqlColumn> readColumnsBeforeFor(SqlSelectStatement parentQuery, SqlTokenizer tokenizer) throws Exception {
        int startPos = tokenizer.currentPosition();
        SqlCollection<SqlColumn> cols = ProcedureNameParser.readColumns(tokenizer, parentQuery);
        if (StringUtils.equalsIgnoreCase(cols.get(cols.size() - 1).getAlias(), "FOR")) {
            // The last column took FOR as its alias; re-parse the text before FOR.
            int endPos = tokenizer.currentPosition();
            String bufBeforeFor = tokenizer.getInputText().substring(startPos, endPos).trim();
            // The trimmed text ends in FOR, e.g. 'SUM(Amount) FOR' (15 chars) becomes 'SUM(Amount)
            // ' (12 chars).
            bufBeforeFor = bufBeforeFor.substring(0, bufBeforeFor.length() - "FOR".length());
            cols = ProcedureNameParser.readColumns(new SqlTokenizer(bufBeforeFor), parentQuery);
        } else {
            tokenizer.EnsureNextToken("FOR");
        }
        return cols;
    }

    /**
     * Reads the FOR column names, with or without parentheses, as plain columns. The loop stops
     * before a close parenthesis or IN and leaves that token for the caller. When an open
     * parenthesis was read, the matching close is then required. For example, FOR a, b IN stops at
     * IN with two columns.
     */
    private static SqlCollection<SqlColumn> readColumnList(SqlTokenizer tokenizer, Dialect dialect) throws Exception {
        SqlCollection<SqlColumn> cols = new SqlCollection<SqlColumn>();
        boolean hasOpen = false;
        if (tokenizer.LookaheadToken().equals(SqlToken.Open.Value)) {
            tokenizer.NextToken();
            hasOpen = true;
        }
        while (!tokenizer.EOF()) {
            SqlToken token = tokenizer.NextToken();
            cols.add(new SqlGeneralColumn(dialect.parseIdentifierName(token)));
            SqlToken peek = tokenizer.LookaheadToken();
            if (peek.equals(",")) {
                tokenizer.NextToken();
            } else if (peek.equals(SqlToken.Close.Value) || peek.equals("IN")) {
                break;
            }
        }
        if (hasOpen) {
            tokenizer.EnsureNextToken(SqlToken.Close.Value);
        }
        return cols;
    }
    
    /**
     * Reads IN ((v1, v2) AS x, (v3, v4) AS y) into one expression array per group, where the inner
     * parentheses are optional. For each group it appends one alias to inAliases, so index i in
     * both collections refers to the same group. A group without an alias is named by joining the
     * first token of each of its expressions with underscores, e.g. (a, b) gives a_b.
     */
    private SqlCollection<SqlExpression[]> readMultiColumnInList(SqlSelectStatement parentQuery, SqlTokenizer tokenizer, SqlCollection<String> inAliases, Dialect dialect) throws Exception {
		tokenizer.EnsureNextToken("IN");
        tokenizer.EnsureNextToken(SqlToken.Open.Value);
		SqlCollection<SqlExpression[]> inList = new SqlCollection<SqlExpression[]>();
		// Start of IN list
		while(!tokenizer.EOF()) {
            boolean hasOpen = false;
            if (tokenizer.LookaheadToken().equals(SqlToken.Open.Value)) {
                tokenizer.NextToken();
                hasOpen = true;
            }

            SqlCollection<SqlExpression> ow = new SqlCollection<SqlExpression>();
            // Holds the first token of each expression in the group; these form the default alias.
            SqlCollection<SqlToken> exprTokens = new SqlCollection<SqlToken>();
            while (!tokenizer.EOF()) {
                exprTokens.add(tokenizer.LookaheadToken());
                SqlExpression expr = Dialect.readExpression(tokenizer, parentQuery);
                if (expr == null) throw ErrorFactory.toDriverException(new ErrorRecord(ErrorSource.STMT, "Invalid expression."));
                ow.add(expr);
                if (tokenizer.LookaheadToken().equals(",")) {
                    tokenizer.NextToken();
                } else {
                    break;
                }
            }
            if (hasOpen) {
                tokenizer.EnsureNextToken(SqlToken.Close.Value);
            }
            inList.add(ow.toArray(new SqlExpression[ow.size()]));
            String inListColAlias = "";
            SqlToken peekToken = tokenizer.LookaheadToken();
            // An alias is present only when the token after the group is neither a comma nor a
            // close parenthesis.
            if ((!peekToken.equals(",")) && (!peekToken.equals(SqlToken.Close.Value))) {
            	if (peekToken.equals("AS")) {
            		tokenizer.NextToken(); // optional AS keyword
            	}
            	inListColAlias = dialect.parseIdentifierName(tokenizer.NextToken());
            } else {
            	inListColAlias = joinTokenNames(exprTokens);
            }
            inAliases.add(inListColAlias);
            if (tokenizer.LookaheadToken().equals(",")) {
				tokenizer.NextToken();
			} else {
				break;
			}
		}
		// Closes the IN list; the clause's own parenthesis is closed by readPivotTable.
		tokenizer.EnsureNextToken(SqlToken.Close.Value);
		return inList;
    }
	
	/**
	 * Reads IN (v1 AS x, v2, ...) into a single array holding every value, so the returned
	 * collection has exactly one element, while inAliases gets one entry per value. buildPivot
	 * pairs each value with the alias at the same index. A value without an alias is named by its
	 * first token, e.g. IN (North, South) gives the aliases North and South.
	 */
	private SqlCollection<SqlExpression[]> readSingleColumnInList(SqlSelectStatement parentQuery, SqlTokenizer tokenizer, SqlCollection<String> inAliases, Dialect dialect) throws Exception {
		tokenizer.EnsureNextToken("IN");
        tokenizer.EnsureNextToken(SqlToken.Open.Value);
		SqlCollection<SqlExpression[]> inList = new SqlCollection<SqlExpression[]>();
		SqlCollection<SqlExpression> ow = new SqlCollection<SqlExpression>();
        while (!tokenizer.EOF()) {
        	// Captured before readExpression consumes it, so it can serve as the default alias.
        	SqlToken peek = tokenizer.LookaheadToken();
            SqlExpression expr = Dialect.readExpression(tokenizer, parentQuery);
            if (expr == null) throw ErrorFactory.toDriverException(new ErrorRecord(ErrorSource.STMT, "Invalid expression.")); 
            ow.add(expr);
            String inListColAlias = "";
            SqlToken peekToken = tokenizer.LookaheadToken();
            if ((!peekToken.equals(",")) && (!peekToken.equals(SqlToken.Close.Value))) {
            	if (peekToken.equals("AS")) {
            		tokenizer.NextToken(); // optional AS keyword
            	}
            	inListColAlias = dialect.parseIdentifierName(tokenizer.NextToken());
            } else {
            	inListColAlias = peek.Value;
            }
            inAliases.add(inListColAlias);
            if (tokenizer.LookaheadToken().equals(",")) {
                tokenizer.NextToken();
            } else {
                break;
            }
        }
        inList.add(ow.toArray(new SqlExpression[ow.size()]));
        tokenizer.EnsureNextToken(SqlToken.Close.Value);
        return inList;
	}
	
	/**
	 * Any first token other than PIVOT selects UNPIVOT. Returns a new table that keeps the input's
	 * catalog, schema, name, nested join, query and table-valued function. The new table drops the
	 * join and cross apply, and carries the pivot and the alias read after the clause.
	 */
	public SqlTable readPivotTable(SqlTable table, SqlSelectStatement parentQuery, SqlTokenizer tokenizer, Dialect dialect) throws Exception {
		PIVOTType type = (tokenizer.NextToken().equals("PIVOT")) ? PIVOTType.PIVOT : PIVOTType.UNPIVOT;
        // Read column list/values list
        tokenizer.EnsureNextToken(SqlToken.Open.Value);
        SqlCollection<SqlColumn> cols = readColumnsBeforeFor(parentQuery, tokenizer);
        SqlCollection<SqlColumn> forCols = readColumnList(tokenizer, dialect);
        SqlCollection<SqlExpression[]> inList = null;
        SqlCollection<String> inAliases = new SqlCollection<String>();
        // More than one FOR column selects the grouped IN form; buildPivot uses the same test to
        // tell the two shapes apart.
        if (forCols.size() > 1) {
        	inList = readMultiColumnInList(parentQuery, tokenizer, inAliases, dialect);
        } else {
        	inList = readSingleColumnInList(parentQuery, tokenizer, inAliases, dialect);
        }
        // Closes the parenthesis opened right after the PIVOT or UNPIVOT keyword.
        tokenizer.EnsureNextToken(SqlToken.Close.Value);

		String tableAlias = resolveTableAlias(table);

		// The alias after the clause becomes both the pivot alias and the new table's alias; it is
		// null when there is none.
		String alias = readOptionalAlias(tokenizer, dialect);
    	PivotClause p = new PivotClause(type, cols, forCols, inList, inAliases, tableAlias, alias);
    	
		return SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName())
			.setJoin(null)
			.setAlias(alias)
			.setNestedJoin(table.getNestedJoin())
			.setQuery(table.getQuery())
			.setTableValueFunction(table.getTableValueFunction())
			.setCrossApply(null)
			.setPivot(p)
			.build();
	}

	/**
	 * Renders a PivotClause in the shape ' PIVOT (cols FOR (forCols) IN (values)) alias', and
	 * returns an empty string for any other SqlPIVOT. Value columns get AS only when they have a
	 * non-empty alias, and the FOR columns are wrapped in parentheses even when there is only one.
	 * For example, SUM(x) FOR region IN ('N' AS n) renders in the shape ' PIVOT (SUM(x) FOR
	 * (region) IN ('N' AS n))', with identifiers quoted by the quoter.
	 */
	public String buildPivot(SqlPIVOT query, IdentifierQuoter quoter) throws Exception {
		if (!(query instanceof PivotClause)) {
			return "";
		}

		PivotClause pivot = (PivotClause)query;
		StringBuilder pivotClause = new StringBuilder();
		pivotClause.append(pivot.getType() == PIVOTType.PIVOT ? " PIVOT " : " UNPIVOT ");
		pivotClause.append("(");
		int columnIdx = 0;
		for (SqlColumn column : pivot.getColumns()) {
			if (columnIdx != 0) {
				pivotClause.append(", ");
			}
			pivotClause.append(quoter.buildExpression(column));
			if (column.hasAlias() && !StringUtils.isNullOrEmpty(column.getAlias())) {
				pivotClause.append(" AS ").append(quoter.quoteIdentifier(column.getAlias()));
			}
			 columnIdx++;
		}
		pivotClause.append(" FOR (");
		columnIdx = 0;
		for (SqlColumn column : pivot.getForColumns()) {
			if (columnIdx != 0) {
				pivotClause.append(", ");
			}
			pivotClause.append(quoter.buildExpression(column));
            columnIdx++;
		}
		pivotClause.append(") IN (");
		columnIdx = 0;
		// In the grouped form each group is written as an expression list with the alias at its
		// group index. In the single form the one array is walked and value i takes alias i, so
		// inAliases needs at least as many entries as there are values.
		if (pivot.getForColumns().size() > 1) {
			int groupIdx = 0;
			for (; groupIdx < pivot.getInValueLists().size(); groupIdx++) {
				SqlExpression[] valueGroup = pivot.getInValueLists().get(groupIdx);
				String alias = pivot.getInAliases().get(groupIdx);
				if (columnIdx != 0) {
					pivotClause.append(", ");
				}
				pivotClause.append(quoter.buildExpressionList(new SqlExpressionList(valueGroup)));
				if (!StringUtils.isNullOrEmpty(alias)) {
					pivotClause.append(" AS ").append(quoter.quoteIdentifier(alias));
				}
				columnIdx++;
			}
		} else {
			SqlExpression[] singleValuesList = pivot.getInValueLists().get(0);
			int valueIdx = 0;
			for (; valueIdx < singleValuesList.length; valueIdx++) {
				SqlExpression singleValue = singleValuesList[valueIdx];
				String alias = pivot.getInAliases().get(valueIdx);
				if (columnIdx != 0) {
					pivotClause.append(", ");
				}
				pivotClause.append(quoter.buildExpression(singleValue));
				if (!StringUtils.isNullOrEmpty(alias)) {
					pivotClause.append(" AS ").append(quoter.quoteIdentifier(alias));
				}
				columnIdx++;
			}
		}
		// Closes both the IN list and the clause's outer parenthesis.
		pivotClause.append("))");
		if (!StringUtils.isNullOrEmpty(pivot.getPivotAlias())) {
			pivotClause.append(" ").append(quoter.quoteIdentifier(pivot.getPivotAlias()));
		}
		return pivotClause.toString();
	}

	/**
	 * Holds the whole clause: all value columns, FOR columns, IN arrays and aliases, while the
	 * SqlPIVOT fields keep only the first of each. The constructor reads element 0 of columns,
	 * forColumns and inValueLists, so none of them may be empty.
	 */
	public static class PivotClause extends SqlPIVOT {
		private final SqlCollection<SqlColumn> columns;
		private final SqlCollection<SqlColumn> forColumns;
		private final SqlCollection<SqlExpression[]> inValueLists;
		private final SqlCollection<String> inAliases;
		private final String alias;

		public PivotClause(PIVOTType type, SqlCollection<SqlColumn> columns, SqlCollection<SqlColumn> forColumns, SqlCollection<SqlExpression[]> inValueLists, SqlCollection<String> inAliases, String tableAlias, String alias) {
			super(type, columns.get(0), forColumns.get(0), inValueLists.get(0), tableAlias);
			this.columns = columns;
			this.forColumns = forColumns;
			// Rewrites the arrays in place, so the caller's collection changes too. Bare
			// identifiers in a PIVOT's IN list become string literals, e.g. IN (North) becomes the
			// value 'North'; an UNPIVOT's IN list names the source columns.
			this.inValueLists = type == PIVOTType.PIVOT ? convertColumnsToValues(inValueLists) : inValueLists;
			this.inAliases = inAliases;
			this.alias = alias;
		}

		/**
		 * Skips null arrays and leaves every expression that is not a bare column unchanged.
		 */
		private SqlCollection<SqlExpression[]> convertColumnsToValues(SqlCollection<SqlExpression[]> lists) {
			for (int listIdx = 0; listIdx < lists.size(); listIdx++) {
				SqlExpression[] list = lists.get(listIdx);
				if (list != null) {
					for (int idx = 0; idx < list.length; idx++) {
						if (list[idx] instanceof SqlGeneralColumn) {
							list[idx] = new SqlValueExpression(new SqlValue(SqlValueType.STRING, ((SqlGeneralColumn)list[idx]).getColumnName()));
						}
					}
				}
			}
			return lists;
		}

		public SqlCollection<SqlColumn> getColumns() {
			return columns;
		}

		public SqlCollection<SqlColumn> getForColumns() {
			return forColumns;
		}

		public SqlCollection<SqlExpression[]> getInValueLists() {
			return inValueLists;
		}

		public SqlCollection<String> getInAliases() {
			return inAliases;
		}

		public String getPivotAlias() {
			return alias;
		}
	}

	/**
	 * Returns an empty string for the alias NESTED_QUERY, and the table's own alias otherwise.
	 */
	protected String resolveTableAlias(SqlTable table) {
		return (StringUtils.equals(table.getAlias(), "NESTED_QUERY", true)) ? "" : table.getAlias();
	}

	/**
	 * Takes the next non-empty token as the alias, after an optional AS, and consumes it. Without
	 * AS, WHERE, ORDER and ")" are not aliases. Returns null when there is none.
	 */
	protected String readOptionalAlias(SqlTokenizer tokenizer, Dialect dialect) throws Exception {
		SqlToken peek = tokenizer.LookaheadToken();
        String alias = null;
        boolean hasAs = peek.equals("AS");
        if (hasAs) {
            tokenizer.NextToken(); // optional AS keyword
            peek = tokenizer.LookaheadToken();
        }
        if (!peek.IsEmpty() && (hasAs || (!peek.equals("WHERE") && !peek.equals("ORDER") && !peek.equals(SqlToken.Close.Value)))) {
            tokenizer.NextToken();
            alias = dialect.parseIdentifierName(peek);
        }
        return alias;
	}

	/**
	 * Joins token texts with underscores, e.g. the tokens a and b give a_b; an empty collection
	 * gives an empty string.
	 */
	protected String joinTokenNames(SqlCollection<SqlToken> tokens) {
		boolean didWriteToken = false;
		StringBuilder joined = new StringBuilder();
		for (SqlToken t : tokens) {
			if (didWriteToken) {
				joined.append("_");
			}
			joined.append(tokenText(t));
			didWriteToken = true;
		}
		return joined.toString();
	}

	/**
	 * Gives the text used for default multi-column IN aliases; subclasses can override it to
	 * change those names.
	 */
	protected String tokenText(SqlToken token) {
		return token.Value;
	}
}
