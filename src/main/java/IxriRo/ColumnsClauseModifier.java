/*
 * Rewrites the top-level SELECT column list so that formulas the function resolver rejects are
 * replaced by the plain columns they read. The constructor copies the statement's general and
 * constant columns into a lookup set that later resolves references against the select list.
 * modifyCollection walks each projected item. Items it keeps pass through unchanged. An expanded
 * formula contributes its referenced columns and, when aliased, has GROUP BY and ORDER BY run
 * through AliasRewriter. isServerSideExpression decides which formulas stay,
 * collectExpressionColumns walks expression trees to gather columns, and with includeAll on,
 * ColumnMatcher drops general columns already added.
 */
package IxriRo;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.IFunctionResolver;
import cdata.sql.ISqlElement;
import cdata.sql.ISqlElementComparable;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValueExpression;

public final class ColumnsClauseModifier extends SqlModifier {

	private final IFunctionResolver resolver;
	private final SqlParser parser;
	/**
	 * Table of the parsed statement, taken once in the constructor and handed to the resolver for
	 * every formula check.
	 */
	private final SqlTable table;
	/**
	 * When true, each column is compared with those already collected and skipped on a match; when
	 * false, duplicates are kept.
	 */
	private final boolean includeAll;
	/**
	 * General and constant select items, passed to SelectAliasLookup.resolveColumn as the set that
	 * references are resolved against.
	 */
	private SqlCollection<SqlColumn> columns;
	/**
	 * One shared matcher whose target is reset before every duplicate lookup, so its state only
	 * holds between setColumn and the following fetchElement.
	 */
	private final ColumnMatcher<SqlColumn> matcher = new ColumnMatcher<SqlColumn>();

	/**
	 * Defaults includeAll to true, so duplicate general columns are dropped.
	 */
	public ColumnsClauseModifier(IFunctionResolver resolver, SqlParser parser){
		this(resolver, parser, true);
	}
	
	public ColumnsClauseModifier(IFunctionResolver resolver, SqlParser parser, boolean includeAll){
		this.resolver = resolver;
		this.parser = parser;
		// Requires the parser to already hold a parsed statement; the table is read here and the
		// column list is copied into a new collection right after.
		this.table = this.parser.getStatement().getTable();
		this.includeAll = includeAll;
		collectColumns();
	}
	
	/**
	 * Keeps only general and constant select items; formulas, operations and other kinds stay out
	 * of the alias lookup set.
	 */
	private void collectColumns(){
		columns = new SqlCollection<SqlColumn>();
		for(SqlColumn column : this.parser.getStatement().getColumns()){
			if(column instanceof SqlGeneralColumn){
				columns.add(column);
			}else if(column instanceof SqlConstantColumn){
				columns.add(column);		
			}
		}
	}
	
	/**
	 * Decides recursively whether expr can run on the server. Plain columns, constants and values
	 * qualify. Operations, conditions and criteria need both sides to qualify, NOT follows its
	 * inner condition, and a formula asks the resolver. Any other kind, including a null operand,
	 * falls through as true. Example: UPPER(a) + 1 is an operation whose left side is a formula,
	 * so the answer is whatever isServerSideFunction says for UPPER(a).
	 */
	private boolean isServerSideExpression(SqlExpression expr, IFunctionResolver resolver) throws Exception {
		boolean supportServer = true;
		
		if(expr instanceof SqlGeneralColumn){
			supportServer = true;
		}else if(expr instanceof SqlConstantColumn){
			supportServer = true;
		}else if(expr instanceof SqlValueExpression){
			supportServer = true;
		}else if(expr instanceof SqlOperationColumn){
			SqlOperationColumn operColumn = (SqlOperationColumn)expr;
			// The cast assumes an operation column wraps an SqlOperationExpression; any other
			// expression type raises ClassCastException.
			SqlOperationExpression operExpr = (SqlOperationExpression)operColumn.getExpr();
			supportServer = isServerSideExpression(operExpr.getLeft(), resolver) && 
						    isServerSideExpression(operExpr.getRight(), resolver);
			
		}else if(expr instanceof SqlCondition){
			SqlCondition condition = (SqlCondition)expr;
			supportServer = isServerSideExpression(condition.getLeft(), resolver) &&
							isServerSideExpression(condition.getRight(), resolver);
		}else if(expr instanceof SqlConditionNot){
			SqlConditionNot conditionNot = (SqlConditionNot)expr;
			supportServer = isServerSideExpression(conditionNot.getCondition(), resolver);
		}else if(expr instanceof SqlCriteria){
			SqlCriteria criteria = (SqlCriteria)expr;
			supportServer = isServerSideExpression(criteria.getLeft(), resolver) && 
							isServerSideExpression(criteria.getRight(), resolver);
		}else if(expr instanceof SqlFormulaColumn){
			SqlFormulaColumn formulaColumn = (SqlFormulaColumn)expr;
			supportServer = resolver.isServerSideFunction(table, formulaColumn, false);
		}
		
		return supportServer;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected <T> SqlCollection<T> modifyCollection(SqlCollection<T> originalCollection) throws Exception {
		
		// Only the column list is rewritten; every other clause passes through untouched.
		if(this.clause != CLAUSE_TYPE.COLUMNS){
			return originalCollection;
		}

		// Skips column lists inside a nested clause, so only a statement's own select list
		// changes; an empty stack counts as top level.
		if (!this.statusStack.empty() && this.statusStack.peek().Clause != CLAUSE_TYPE.NONE) {
			return originalCollection;
		}
				
		// Raw-typed because it receives both original T items and SqlColumn values produced by
		// expansion.
		SqlCollection collection = new SqlCollection();
		boolean isChanged = false;
		// Scratch list that fetchElement fills with matches; it is cleared before each lookup so
		// its size reflects one check only.
		SqlCollection<SqlColumn> checked = new SqlCollection<SqlColumn>();
		for (T t : originalCollection)
		{
			// Every non-formula item is kept as is, so isServerSideExpression below is only ever
			// asked about formulas.
			boolean isClientSideFormula = false;
			if((t instanceof SqlFormulaColumn) == false){
				isClientSideFormula = true;
			}
			
			if(!isClientSideFormula){
				if(t instanceof SqlFormulaColumn){
					// Known aggregations are kept whole, whatever the resolver would say about
					// them.
					if(SqlUtilities.isKnownAggregation(((SqlColumn)t).getColumnName())){
						isClientSideFormula = true;
					}
				}				
			} 
			
			// A formula the resolver accepts is kept; one it rejects falls through to expansion.
			if(!isClientSideFormula && isServerSideExpression((SqlExpression)t, resolver)){
				isClientSideFormula = true;
			}
			

			// Kept items skip the isChanged assignment at the loop's end, which is why a pass with
			// no expansion returns originalCollection.
			if (isClientSideFormula == true) {
				if(this.includeAll){
					this.matcher.setColumn((SqlColumn)t);
					checked.clear();
					SqlUtilities.fetchElement(collection, checked, this.matcher);
					// Empty means no general column already collected matches alias, name and
					// table, so the item is new. Example: SELECT a, a adds a only once.
					if(0 == checked.size()){
						collection.add(t);
					}
				}else{
					collection.add(t);
				}
				continue;
			}

			// otherwise add the columns the expression refers to
			SqlCollection<SqlColumn> columns = collectExpressionColumns(
					(SqlExpression) t, this.columns, this.resolver);

			// Referenced columns get the same duplicate check. If the resolver rejects f, then
			// SELECT f(a), a yields a single a.
			for (SqlColumn column : columns) {
				if(this.includeAll){
					this.matcher.setColumn(column);
					checked.clear();
					SqlUtilities.fetchElement(collection, checked, this.matcher);
					if(0 == checked.size()){
						collection.add(column);
					}
				}else{
					collection.add(column);
				}
			}
			
			// update GROUP BY and ORDER BY for the aliased column
			if(t instanceof SqlColumn){
				SqlColumn col = (SqlColumn)t;
				// Only aliased items go through AliasRewriter: each clause is placed on a
				// throwaway statement holding just this item, rewritten there, and copied back.
				if(col.hasAlias()){
					// currentStatement must be a SqlQueryStatement here, and a SqlSelectStatement
					// when it has GROUP BY, or the casts throw.
					SqlQueryStatement queryStmt = (SqlQueryStatement)this.currentStatement;
					if(queryStmt.getGroupBy().size() > 0){
						// The helper has an empty-named table and only this column, so the
						// rewriter sees no other select items.
						SqlSelectStatement helpStmt = new SqlSelectStatement(null);

						AliasRewriter helper = new AliasRewriter(null, null, CLAUSE_TYPE.GROUPBY);
						helpStmt.setTable(SqlTable.createBuilder("").build());

						SqlCollection<SqlColumn>  helpColumns = new SqlCollection<SqlColumn>();
						helpColumns.add(col);
						helpStmt.setColumns(helpColumns);
						// The each-group-by flag is copied from the real statement both ways, so
						// only the group list itself can change.
						helpStmt.setGroupByClause(queryStmt.getGroupBy(), queryStmt.getEachGroupBy());
						helper.rewrite(helpStmt, null,  CteScope.forStatement(helpStmt));
						((SqlSelectStatement)queryStmt).setGroupByClause(helpStmt.getGroupBy(), queryStmt.getEachGroupBy());
					}

					// ORDER BY is handled separately, so an alias used in both clauses is
					// rewritten in each.
					if(queryStmt.getOrderBy().size() > 0){
						SqlSelectStatement helpStmt = new SqlSelectStatement(null);

						AliasRewriter helper = new AliasRewriter(null, null, CLAUSE_TYPE.ORDERBY);
						helpStmt.setTable(SqlTable.createBuilder("").build());

						SqlCollection<SqlColumn>  helpColumns = new SqlCollection<SqlColumn>();
						helpColumns.add(col);
						helpStmt.setColumns(helpColumns);
						helpStmt.setOrderBy(queryStmt.getOrderBy());
						helper.rewrite(helpStmt, null,  CteScope.forStatement(helpStmt));
						queryStmt.setOrderBy(helpStmt.getOrderBy());
					}
				}
			}
			isChanged = true;
		}

		return isChanged ? collection : originalCollection;
	}

    /**
     * Gathers the columns an expression reads, in left-to-right order and with duplicates kept;
     * removing duplicates is the caller's job. Any SqlColumn that isServerSideExpression accepts
     * is returned as itself, which stops the descent. Formulas contribute their parameters'
     * columns, and compound expressions contribute their operands'. Columns from the right of an
     * operation and from both sides of criteria, conditions and NOT go through
     * SelectAliasLookup.resolveColumn against collection. Left operands of an operation do not.
     */
    private SqlCollection<SqlColumn> collectExpressionColumns(
            SqlExpression expr, SqlCollection<SqlColumn> collection,
            IFunctionResolver resolver) throws Exception {

        SqlCollection<SqlColumn> result = new SqlCollection<SqlColumn>();
        if (expr instanceof SqlColumn
                && this.isServerSideExpression(expr, resolver)) {
            result.add((SqlColumn) expr);
            return result;
        }

        if (expr instanceof SqlFormulaColumn) {
            SqlFormulaColumn formulaColumn = (SqlFormulaColumn) expr;
            for (SqlExpression parameter : formulaColumn.getParameters()) {
                for (SqlColumn column : this.collectExpressionColumns(
                        parameter, collection, resolver)) {
                    result.add(column);
                }
            }

            return result;
        }

        // Unwraps an operation column so the operation-expression branch below handles it.
        if (expr instanceof SqlOperationColumn) {
            SqlOperationColumn operColumn = (SqlOperationColumn) expr;
            expr = operColumn.getExpr();
        }

        if (expr instanceof SqlOperationExpression) {
            SqlOperationExpression operExpr = (SqlOperationExpression) expr;
            // Left-side columns are added without alias resolution.
            for (SqlColumn column : this.collectExpressionColumns(
                    operExpr.getLeft(), collection, resolver)) {
                result.add(column);
            }

            for (SqlColumn column : this.collectExpressionColumns(
                    operExpr.getRight(), collection, resolver)) {
                column = (SqlColumn) SelectAliasLookup.resolveColumn(column,
                        collection);
                result.add(column);
            }
            return result;
        }

        // A general column reaching this point is resolved against the select list before being
        // added.
        if (expr instanceof SqlGeneralColumn) {
            SqlColumn generalColumn = (SqlColumn) expr;
            generalColumn = (SqlColumn) SelectAliasLookup
                    .resolveColumn(generalColumn, collection);
            result.add(generalColumn);
            return result;
        }

        if (expr instanceof SqlCriteria) {
            SqlCriteria criteria = (SqlCriteria) expr;
            for (SqlColumn column : this.collectExpressionColumns(
                    criteria.getLeft(), collection, resolver)) {
                column = (SqlColumn) SelectAliasLookup.resolveColumn(column,
                        collection);
                result.add(column);
            }

            for (SqlColumn column : this.collectExpressionColumns(
                    criteria.getRight(), collection, resolver)) {
                column = (SqlColumn) SelectAliasLookup.resolveColumn(column,
                        collection);
                result.add(column);
            }
            return result;
        }

        if (expr instanceof SqlCondition) {
            SqlCondition condition = (SqlCondition) expr;
            for (SqlColumn column : this.collectExpressionColumns(
                    condition.getLeft(), collection, resolver)) {
                column = (SqlColumn) SelectAliasLookup.resolveColumn(column,
                        collection);
                result.add(column);
            }

            for (SqlColumn column : this.collectExpressionColumns(
                    condition.getRight(), collection, resolver)) {
                column = (SqlColumn) SelectAliasLookup.resolveColumn(column,
                        collection);
                result.add(column);
            }
            return result;
        }

        if (expr instanceof SqlConditionNot) {
            SqlConditionNot conditionNot = (SqlConditionNot) expr;
            for (SqlColumn column : this.collectExpressionColumns(
                    conditionNot.getCondition(), collection, resolver)) {
                column = (SqlColumn) SelectAliasLookup.resolveColumn(column,
                        collection);
                result.add(column);
            }

            return result;
        }
        
        // Any other expression kind contributes nothing.
        return result;
    }
	
	/**
	 * Comparator handed to SqlUtilities.fetchElement: 0 means the element duplicates the target
	 * column, and -1 means it does not. A match needs a general column with the same alias and
	 * column name, and either no table on both sides or tables equal in alias and name.
	 */
	@SuppressWarnings("rawtypes")
	static class ColumnMatcher<T extends SqlColumn> implements ISqlElementComparable{
		private SqlColumn column;
		
		public void setColumn(SqlColumn column){
			this.column = column;
		}
		
		public int compareColumn(T other) {
			// With no target set or no element, nothing matches.
			if(null == other || null == this.column){
				return -1;
			}

			// Only general columns can match, so constants and kept formulas are never treated as
			// duplicates.
			if((other instanceof SqlGeneralColumn) == false){
				return -1;
			}
			
			if(!StringUtils.areEqual(this.column.getAlias(), other
					.getAlias())){
				return -1;
			}
			
			if(!StringUtils.areEqual(this.column.getColumnName(), other.getColumnName())){
				return -1;
			}

			// A column with a table never matches one without.
			if(this.column.getTable() == null && other.getTable() == null){
				return 0;
			}
			
			if(this.column.getTable() != null && other.getTable() != null){
				if(StringUtils.areEqual(this.column.getTable().getAlias(), other.getTable().getAlias())
						&&
					StringUtils.areEqual(this.column.getTable().getName(), other.getTable().getName())){
					return 0;
				}
			}
			
			return -1;
		}

		@Override
		public int compareTo(ISqlElement element) {
			// The unchecked cast erases to SqlColumn, so elements must be SqlColumns or
			// ClassCastException is thrown.
			return this.compareColumn((T)element);
		}
		
	}
}
