/*
 * Decides how much of a parsed SQL statement the connected source can run itself, reporting
 * Complete, Partial or None along with the items the engine must handle locally. setConnection
 * must run first: it fills the capability flags from the connection's supported options, and
 * before that every flag is false. canExecute and canExecuteCUD go through evaluateQuery, which
 * resets the per-call fields and dispatches to evaluateSelect, evaluateUpdate or evaluateDelete.
 * Each failing check writes the shared result and usually calls recordRank, which also feeds
 * pendingItems. For IN criteria on plain columns, a probe query is run through the connection's
 * own evaluation, and the hint it yields is stored in results.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.DbOptions;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IFunction;
import cdata.sql.IFunctionResolver;
import cdata.sql.IQueryEvaluation;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.OperationRank;
import cdata.sql.ResultInfo;
import cdata.sql.SQLQuery;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCommonTableExpression;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlDistinctFromColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectIntoStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class PushdownEvaluator implements IQueryEvaluation {

	/**
	 * These are compared case-insensitively with criteriaCapability. PARTIAL_MODE is also the
	 * fallback used when the criteria option is read.
	 */
	public static String FULL_MODE = "Full";
	public static String PARTIAL_MODE = "Partial";
	public static String NO_FORMULA_MODE = "NoFormula";
	/**
	 * Recorded under the Where rank in Partial mode when no Where entry exists yet. It is never
	 * identical to a criteria, so isReferencedBy never matches it.
	 */
	public static Object placeholder = new Object();
	public static Object lock = new Object();

	/**
	 * loadCapabilities sets these flags from option names. Each starts false, so every check below
	 * fails until setConnection has run.
	 */
	protected boolean countSupported;
	protected boolean avgSupported;
	protected boolean maxSupported;
	protected boolean minSupported;
	protected boolean sumSupported;
	protected boolean countDistinctSupported;
	protected boolean stdevSupported;
	protected boolean stdevpSupported;
	protected boolean varSupported;
	protected boolean varpSupported;
	protected boolean leftJoinsSupported;
	protected boolean rightJoinsSupported;
	protected boolean fullJoinsSupported;
	protected boolean innerJoinsSupported;
	protected boolean crossJoinsSupported;
	protected boolean naturalJoinsSupported;
	protected boolean commaJoinsSupported;
	protected boolean subqueriesSupported;
	protected boolean havingSupported;
	protected boolean orderBySupported;
	protected boolean groupBySupported;
	protected boolean distinctSupported;
	protected boolean limitSupported;
	protected boolean offsetSupported;
	protected boolean nestedTablesSupported;
	protected boolean unionSupported;
	protected boolean cteSupported;
	/**
	 * Holds one of the three mode constants. Partial makes any WHERE yield a Partial result.
	 * NoFormula makes criteria operands go through isFormulaSupported.
	 */
	protected String criteriaCapability;
	protected IDataConnection connection;
	protected SQLQuery query;
	protected IDataStatement statement;
	/**
	 * evaluateQuery recreates this on every call, and the evaluate methods then write into it.
	 * They must not run before evaluateQuery has set it.
	 */
	private EvaluationResult result;
	/**
	 * addPending creates this list lazily. Null means nothing is pending for the current call.
	 */
	protected List<Object> pendingItems;
	/**
	 * putResult creates this lazily. It maps an IN criteria to the LookupResult found for it, and
	 * stays null when no probe succeeded.
	 */
	protected Hashtable<Object, Object> results;
	/**
	 * A rank can appear here with an empty list, because recordRank creates the key even for a
	 * null item.
	 */
	protected Hashtable<OperationRank, List<Object>> rankedItems = new Hashtable<OperationRank, List<Object>>();
	/**
	 * collectInSelects fills this scratch list. resolveCriteriaValue reads its size and only
	 * probes when one candidate or none was collected.
	 */
	protected final ArrayList<SqlCriteria> criteriaList = new ArrayList<SqlCriteria>();

	/**
	 * The wrapper uses the current connection, which is still null if setConnection has not run.
	 */
	public IQueryEvaluationResult canExecute(SQLQuery query) throws Exception
	{
		return canExecute(new StatementWrapper(this.connection, query));
	}

	public IQueryEvaluationResult canExecute(IDataStatement statement) throws Exception {
		// The lock is on this instance because every piece of evaluation state lives in instance
		// fields that evaluateQuery overwrites.
		synchronized (this) {
			this.statement = statement;
			this.query = statement.getQuery();
			IQueryEvaluationResult res;
			if(connection instanceof JdbcConnection)
			{
				JdbcConnection connection = (JdbcConnection)this.connection;
				// For a JdbcConnection the query is first rewritten with the connection's api
				// call column. The rewritten query is what gets evaluated, while this.statement
				// keeps the one passed in.
				res = evaluateQuery(StatementSupport.applyApiCallColumn(query, connection.getApiCallColumns()));
			} else
			{
				res = evaluateQuery(this.query);
			}
			return res;
		}
	}

	/**
	 * Only statements carrying an UPDATE or DELETE are evaluated. Anything else gets a fresh None
	 * result without taking the lock or touching shared state. this.statement is left unchanged
	 * here.
	 */
	public IQueryEvaluationResult canExecuteCUD(SQLQuery query) throws Exception {
		if( query.getQuery().getUpdate() != null || query.getQuery().getDelete() != null)
		{
			synchronized (this)
			{
				this.query = query;
				return evaluateQuery(this.query);
			}	
		}
		else
		{
			IQueryEvaluationResult res = new EvaluationResult(ResultInfo.None);
			return res;
		}
	}

	public void setConnection(IDataConnection connection) {
		// The flags are computed once, here. A connection whose options change later needs this
		// called again.
		this.connection = connection;
		loadCapabilities();
	}
	
	public IDataConnection getConnection() {
		return this.connection;
	}

	public Hashtable<Object, Object> getResults() {
		return results;
	}

	/**
	 * No path through this method yields Complete. For example, UPDATE t SET a = 1 gives None,
	 * while UPDATE ... FROM u, or a SET value taken from a SELECT subquery, gives Partial.
	 */
	protected IQueryEvaluationResult evaluateUpdate(SqlUpdateStatement update) {
		if (!hasNoTables(update.getFromClause())) 
		{
			result.setResultInfo(ResultInfo.Partial);
			return result;
		}
		
		if (!checkColumnsSupported(update.getColumns())) 
		{
			result.setResultInfo(ResultInfo.Partial);
			return result;
		}
		result.setResultInfo(ResultInfo.None);
		return result;
	}

	protected boolean hasNoTables(SqlCollection<SqlTable> tables) 
	{
		// A null collection and an empty one both count as having no tables.
		return tables == null || tables.size() == 0 ? true : false;
	}

	/**
	 * Returns false at the first column whose value is a SELECT subquery that is not a SELECT
	 * INTO. An empty collection passes, but a null one would throw.
	 */
	protected boolean checkColumnsSupported(SqlCollection<SqlColumn> columns) 
	{
		for (SqlColumn column : columns) 
		{
			if (column.getValueExpr() instanceof SqlSubQueryExpression
					&& ((SqlSubQueryExpression)column.getValueExpr()).getQuery() instanceof SqlSelectStatement
					&& !(((SqlSubQueryExpression) column.getValueExpr()).getQuery() instanceof SqlSelectIntoStatement)) 
			{
				return false;
			}
		}
		return true;
	}

	protected IQueryEvaluationResult evaluateDelete(SqlDeleteStatement delete) {
		// Every DELETE is reported as None, whatever its contents.
		result.setResultInfo(ResultInfo.None);
		return result;
	}

	/**
	 * Runs a fixed chain of checks. Each failing check overwrites the result info instead of
	 * combining with it, so the last failing check decides between Partial and None.
	 */
	protected IQueryEvaluationResult evaluateSelect(SqlQueryStatement query) {
		if (query instanceof SqlSelectUnionStatement) 
		{
			SqlSelectUnionStatement union = (SqlSelectUnionStatement) query;
			// Both branches are evaluated recursively into the same shared result, rank table and
			// pending list before the union itself is judged.
			evaluateSelect(union.getLeft());
			evaluateSelect(union.getRight());
			if (!isUnionSupported(union))
			{
				result.setResultInfo(ResultInfo.None);
				// A null item creates the Union rank with an empty list and adds nothing to
				// pendingItems.
				recordRank(null, OperationRank.Union);
			}
		} 
		else if (query instanceof SqlSelectIntoStatement) 
		{
			result.setResultInfo(ResultInfo.None);
			recordRank(null, OperationRank.None);
		}
		
		IFunctionResolver resolver = null;
		
		// With no connection the resolver stays null, which turns off the function checks in
		// callsLocalFunction and isServerSideFormula.
		if(connection != null)
		{
			resolver = connection.getFunctionResolver(query);
		}
		
		for (SqlColumn column : query.getColumns()) 
		{
			if (!isColumnSupported(column, resolver))
			{
				result.setResultInfo(ResultInfo.Partial);
				recordRank(column, OperationRank.SelectListItem);
			}
		}
		// A SELECT checks every table in its FROM list. Other statement kinds check only
		// getTable(), and a null table counts as unsupported, which gives None.
		if (query instanceof SqlSelectStatement) 
		{
			SqlSelectStatement select = (SqlSelectStatement) query;
			for (SqlTable table : select.getTables()) 
			{
				if (!isTableSupported(table))
				{
					result.setResultInfo(ResultInfo.None);
					recordRank(table, OperationRank.SubSelect);
				}
			}
		}
		else  if (!isTableSupported(query.getTable())) 
		{
			result.setResultInfo(ResultInfo.None);
			recordRank(query.getTable(), OperationRank.SubSelect);
		}
		
		if(query.getJoins() != null)
		{
			for (SqlJoin join : query.getJoins())
			{
				if (!isJoinSupported(join, resolver))
				{
					result.setResultInfo(ResultInfo.None);
					recordRank(join, OperationRank.Join);
				}
			}
		}
		if (query instanceof SqlSelectStatement) 
		{
			SqlSelectStatement querySelect = (SqlSelectStatement) query;
			// More than one FROM table means an implicit comma join. For example, FROM a, b
			// without comma-join support gives None, with the whole table collection ranked as a
			// Join.
			if (querySelect.getTables() != null && querySelect.getTables().size() > 1)
			{
				if (!isTableListSupported(querySelect, resolver))
				{
					result.setResultInfo(ResultInfo.None);
					recordRank(querySelect.getTables(), OperationRank.Join);
				}
			}
		}
		if (query.getCriteria() != null) 
		{
			// In Partial mode a WHERE always makes the result Partial, even when every criterion
			// passes. The expression walk still runs, and its return value is ignored, because it
			// adds unsupported subqueries to pendingItems.
			if(StringUtils.equalsIgnoreCase(PARTIAL_MODE, criteriaCapability))
			{
				result.setResultInfo(ResultInfo.Partial);
				isExpressionSupported(query.getCriteria(), resolver);
				if(!rankedItems.containsKey(OperationRank.Where))
				{
					recordRank(placeholder, OperationRank.Where);
				}
			}
			else if (!isExpressionSupported(query.getCriteria(), resolver))
			{
				result.setResultInfo(ResultInfo.Partial);
				// A null item records the Where rank with an empty list, so only the pending
				// entries added during the walk reach pendingItems.
				recordRank(null, OperationRank.Where);
			}
			if(connection != null)
			{
				// The list is cleared so that candidates from an earlier evaluation, such as a
				// union's left side, do not carry over.
				criteriaList.clear();
				collectInSelects(query.getCriteria());
				for (int i = 0; i < criteriaList.size(); i++)
				{
					SqlCriteria criteria = criteriaList.get(i);
					// The cast holds because collectInSelects only keeps criteria whose left side
					// is a SqlGeneralColumn. A column with no table falls back to the query's main
					// table.
					SqlTable table = ((SqlGeneralColumn)criteria.getLeft()).getTable();
					if (table == null)
					{
						table = query.getTable();
					}
					try
					{
						// This local result hides the field, so the shared evaluation result is
						// not touched here. A CodedException from the probe is dropped, and that
						// criteria simply gets no entry in results.
						Object result = resolveCriteriaValue(criteria, table, criteria.getResolvedLeftName());
						if(result != null)
						{
							putResult(criteria, result);
						}
					} catch (CodedException e)
					{

					}
				}
			}
		}
		if (query.isDistinct() && !isDistinctSupported(query)) 
		{
			// An unsupported DISTINCT only marks Partial. No rank is recorded and nothing is added
			// to pendingItems.
			result.setResultInfo(ResultInfo.Partial);
		}
		if (query.getGroupBy() != null) 
		{
			for (SqlExpression groupBy : query.getGroupBy()) 
			{
				if (!isGroupingSupported(groupBy, resolver)) 
				{
					result.setResultInfo(ResultInfo.Partial);
					recordRank(groupBy, OperationRank.Grouping);
				}
			}
		}
		if (query instanceof SqlSelectStatement && ((SqlSelectStatement) query).getHavingClause() != null 
				&& !isHavingSupported(((SqlSelectStatement) query).getHavingClause(), resolver)) 
		{
			result.setResultInfo(ResultInfo.Partial);
			recordRank(null, OperationRank.Having);
		}
		if (query.getOrderBy() != null)
		{
			for (SqlOrderSpec orderBy : query.getOrderBy()) {
				if (!isOrderSpecSupported(orderBy, resolver))
				{
					result.setResultInfo(ResultInfo.Partial);
					recordRank(orderBy, OperationRank.OrderBy);
				}
			}
		}
		if (query.getLimitExpr() != null && !isLimitSupported(query.getLimitExpr()))
		{
			result.setResultInfo(ResultInfo.Partial);
			recordRank(query.getLimitExpr(), OperationRank.Limit);
		}
		if (query.getOffsetExpr() != null) 
		{
			// The offset is only checked when the expression evaluates to a value above zero. A
			// non-constant expression, a value that reads as 0 or below, or a read that throws all
			// leave the result unchanged. For example, OFFSET 0 never matters, while OFFSET 5
			// without offset support gives Partial.
			int offset = 0;
			SqlExpression offsetExpr = query.getOffsetExpr();
			if  (offsetExpr.isEvaluatable())
			{
				SqlValue value = offsetExpr.evaluate();
				try
				{
					offset = value.getValueAsInt(-1);
				} catch (Exception e)
				{

				}
			}
			if (offset > 0)
			{
				if (!isOffsetSupported(offsetExpr))
				{
					result.setResultInfo(ResultInfo.Partial);
					recordRank(query.getOffsetExpr(), OperationRank.Offset);
				}
			}
		}
		// This subclass hook runs before the pending and ranked items are attached, so any change
		// it makes to the result info decides whether they are attached.
		afterEvaluate(query);
		// Pending and ranked items are attached only when something was not pushable. results is
		// always attached, even when it is null.
		if(result.getResultInfo() == ResultInfo.Partial || result.getResultInfo() == ResultInfo.None)
		{
			result.setPendingItems(pendingItems);
			result.setRankedItems(rankedItems);
		}
		result.setResults(results);
		return result;
	}

	protected boolean isJoinSupported(SqlJoin join, IFunctionResolver resolver) 
	{
		// A joined VALUES table or table function stays local, as in the FROM list (isTableSupported).
		if (join.getTable() != null && join.getTable().isFunctionValueTable())
		{
			return false;
		}
		// Each join type maps to its own flag. A type not listed here returns false.
		switch (join.getJoinType())
		{
		case LEFT:
			return leftJoinsSupported;
		case RIGHT:
			return rightJoinsSupported;
		case FULL:
			return fullJoinsSupported;
		case INNER:
			return innerJoinsSupported;
		case CROSS:
			return crossJoinsSupported;
		case NATURAL:
			return naturalJoinsSupported;
		case COMMA:
			return commaJoinsSupported;
		}
		return false;
	}

	protected boolean isTableListSupported(SqlSelectStatement statement, IFunctionResolver resolver)
	{
		// Returns the comma-join flag whatever the tables are. The resolver is not used.
		return commaJoinsSupported;
	}

	/**
	 * Aggregate names are matched case-insensitively, and COUNT and COUNT_BIG share one flag. Only
	 * parameters that are themselves formulas are checked again; literals and plain columns inside
	 * a formula never fail it. For example, SUM(ABS(x)) with SUM support tests SUM on the server
	 * side and then ABS.
	 */
	protected boolean isColumnSupported(SqlColumn column, IFunctionResolver resolver)
	{
		if (column instanceof SqlFormulaColumn)
		{
			String formulaUpper = column.getColumnName();
			if (!this.countSupported && (StringUtils.equalsIgnoreCase("COUNT", formulaUpper)
					|| StringUtils.equalsIgnoreCase("COUNT_BIG", formulaUpper)))
				return false;
			if (!this.avgSupported && StringUtils.equalsIgnoreCase("AVG", formulaUpper))
				return false;
			if (!this.maxSupported && StringUtils.equalsIgnoreCase("MAX", formulaUpper))
				return false;
			if (!this.minSupported && StringUtils.equalsIgnoreCase("MIN", formulaUpper))
				return false;
			if (!this.sumSupported && StringUtils.equalsIgnoreCase("SUM", formulaUpper))
				return false;
			if (!this.countDistinctSupported && StringUtils.equalsIgnoreCase("COUNT_DISTINCT", formulaUpper))
				return false;
			if (!this.stdevSupported && StringUtils.equalsIgnoreCase("STDEV", formulaUpper))
				return false; 
			if (!this.stdevpSupported && StringUtils.equalsIgnoreCase("STDEVP", formulaUpper))
				return false;
			if (!this.varSupported && StringUtils.equalsIgnoreCase("VAR", formulaUpper))
				return false;
			if (!this.varpSupported && StringUtils.equalsIgnoreCase("VARP", formulaUpper))
				return false;
			// The server-side test needs both a connection and a query, so it is skipped when
			// there is no connection.
			if(connection != null && isServerSideFormula(column, resolver))
			{
				return false;
			}
			for(SqlExpression param : ((SqlFormulaColumn)column).getParameters())
			{
				if(param instanceof SqlFormulaColumn)
				{
					if (!isColumnSupported((SqlColumn)param, resolver))
					{
						return false;
					}
				}
			}
			return true;
		} 
		if (column instanceof SqlSubQueryColumn)
		{
			return this.subqueriesSupported;
		}
		if (column instanceof SqlGeneralColumn)
		{
			return true;
		}
		// Constant columns are pushed only for a JdbcConnection whose
		// SourceResolvesConstantColumns option is true. That option defaults to false.
		if(column instanceof SqlConstantColumn)
		{
			if(connection instanceof JdbcConnection)
			{
				JdbcConnection connection = (JdbcConnection)this.connection;
				return connection.getBooleanOption(DbOptions.SourceResolvesConstantColumns, false);
			}
			return false;
		}
		// Operation columns, distinct-from columns and any column kind not handled above all
		// return false.
		if(column instanceof SqlOperationColumn || column instanceof SqlDistinctFromColumn)
		{
			return false;
		}
		return false;
	}

	/**
	 * Rejects a null table, a nested query table without nested-table support, a function or value
	 * table, any table using cross apply or pivot, and any name that SqlUtilities.isNoTable
	 * accepts.
	 */
	protected boolean isTableSupported(SqlTable table)
	{
		if(table == null)
		{
			return false;
		}
		if (!nestedTablesSupported && table.isNestedQueryTable()) 
		{
			return false;
		}
		if (table.isFunctionValueTable()) 
		{
			return false;
		}
		if (table.hasCrossApply() || table.getPivot() != null)
		{
			return false;
		}
		if (SqlUtilities.isNoTable(table.getName())) 
		{
			return false;
		}
		return true;
	}

	protected boolean isExpressionSupported(SqlExpression expr, IFunctionResolver resolver)
	{
		if (expr instanceof SqlCondition) 
		{
			SqlCondition condition = (SqlCondition) expr;
			// Both sides are always evaluated, with no short-circuit, so pending subqueries are
			// collected from both branches of an AND or OR.
			boolean left = isExpressionSupported(condition.getLeft(), resolver);
			boolean right = isExpressionSupported(condition.getRight(), resolver);
			return left && right ? true : false;
		}
		if (expr instanceof SqlConditionNot)
		{
			return isExpressionSupported(((SqlConditionNot) expr).getCondition(), resolver);
		}
		if (expr instanceof SqlConditionExists)
		{
			return this.subqueriesSupported;
		}
		if (expr instanceof SqlConditionInSelect) {
			SqlConditionInSelect inSelect = (SqlConditionInSelect) expr;
			// When nested tables are unsupported, the right query must have a table, because
			// isNestedQueryTable is called on it. A rejected subquery goes to pendingItems.
			if (!this.subqueriesSupported || (!this.nestedTablesSupported && 
					inSelect.getRightQuery().getTable().isNestedQueryTable())) {
				addPending((Object) inSelect.getRightQuery());
				return false;
			} 
			return true;
		} 
		// Criteria operands are checked only in NoFormula mode or when subqueries are unsupported.
		// Otherwise a plain criteria falls through to the final true.
		if (expr instanceof SqlCriteria 
				&& (StringUtils.equalsIgnoreCase(NO_FORMULA_MODE, criteriaCapability) || !this.subqueriesSupported)) 
		{
			SqlCriteria criteria = (SqlCriteria) expr;
			ComparisonType operator = criteria.getOperator();
			// IS [NOT] DISTINCT FROM comparisons always fail in this branch.
			if (operator == ComparisonType.DISTINCT_FROM || operator == ComparisonType.NOT_DISTINCT_FROM)
			{
				return false;
			}

			boolean left = isFormulaSupported(criteria.getLeft(), resolver);
			boolean right = isFormulaSupported(criteria.getRight(), resolver);
			return left && right;
		} 
		return true;
	}
	
	/**
	 * A formula operand is only inspected in NoFormula mode. It then fails if it runs outside the
	 * source, or if any parameter fails as an expression or as a formula.
	 */
	protected boolean isFormulaSupported(SqlExpression expression, IFunctionResolver resolver)
	{
		
		if (expression instanceof SqlFormulaColumn && StringUtils.equalsIgnoreCase(NO_FORMULA_MODE, criteriaCapability)) 
		{
			SqlFormulaColumn formula = (SqlFormulaColumn) expression;
			
			if(connection != null && isServerSideFormula(formula, resolver))
			{
				return false;
			}
			for(SqlExpression param : formula.getParameters())
			{
				if (expression instanceof SqlFormulaColumn) {
					if (!isExpressionSupported(param, resolver) || !isFormulaSupported(param, resolver))
					{
						return false;
					}
				} 
			}
			return true;
		}
		// An unsupported subquery operand is also added to pendingItems, so it is handled locally.
		if(expression instanceof SqlSubQueryExpression)
		{
			if(!this.subqueriesSupported)
			{
				addPending((Object)expression);
			}
			return this.subqueriesSupported;
		}
		return true;
	}
	
	/**
	 * Walks the AND, OR and NOT tree and keeps the criteria that test a plain column against a
	 * literal IN list or an IN subquery. For example, a IN (1,2) AND b = 3 adds only the first. An
	 * IN-select reaches this test only when it is also a SqlCriteria.
	 */
	protected void collectInSelects(SqlExpression criteria)
	{
		boolean inList;
		if(criteria instanceof SqlCondition)
		{
			collectInSelects(((SqlCondition)criteria).getLeft());
			collectInSelects(((SqlCondition)criteria).getRight());
		}
		else if(criteria instanceof SqlConditionNot)
		{
			collectInSelects(((SqlConditionNot)criteria).getCondition());
		}
		else if(criteria instanceof SqlCriteria)
		{
			SqlCriteria sqlCriteria = (SqlCriteria)criteria;
			inList = ((sqlCriteria.getOperator() == ComparisonType.IN && sqlCriteria.getRight() instanceof SqlExpressionList)
					|| criteria instanceof SqlConditionInSelect) && sqlCriteria.getLeft() instanceof SqlGeneralColumn;
			if(inList)
			{
				criteriaList.add(sqlCriteria);
			}
		}
	}

	/**
	 * Returns a LookupResult only when an equality probe on the column would be fully pushed down.
	 * The probe is skipped when more than one candidate was collected, when a QuerySlicer option
	 * is set, when a literal list has more than 10 entries (IN with 11 values is skipped, with 10
	 * it is probed), or when no Where-ranked or pending item refers to this criteria: one the
	 * source takes whole needs no lookup. Any exception is rethrown wrapped.
	 */
	protected Object resolveCriteriaValue(SqlCriteria criteria, SqlTable table, String columnName)
			throws CodedException
	{
		try {
			boolean inList = criteria.getRight() instanceof SqlExpressionList;
			if (criteriaList.size() <= 1 
					&& connection.getDbOption(DbOptions.QuerySlicer) == null 
					&& !(inList && ((SqlExpressionList)criteria.getRight()).getExprList().length > 10)
					&& !isCriteriaUnclaimed(criteria)) 
			{
				// The metadata is looked up by catalog, schema and table name. The column info it
				// returns must not be null, because isLookupColumn reads it directly.
				ColumnMetadata colMeta = StatementSupport.getTableMetadata(connection, table.getCatalog(), table.getSchema(), table.getName());
				ColumnInfo info = colMeta.getColumnInfo(columnName);
				if (isLookupColumn(colMeta, info, columnName)) 
				{
					SqlSelectStatement stmt = buildProbeStatement(table, info);
					if (stmt != null) 
					{
						// The probe is evaluated by the connection's own query evaluation, in a
						// nested canExecute call. The cast requires the connection to be a
						// EngineConnectionContext.
						IQueryEvaluationResult result = ((EngineConnectionContext)connection).getQueryEvaluation().canExecute(
								new StatementWrapper(connection, new SQLQuery(new SqlParser(stmt), 1)));
						// Only a Complete probe produces a hint: EvaluativeIn for an IN subquery
						// and Ultimate for a literal list. Every other outcome returns null.
						if (result.getResultInfo() == ResultInfo.Complete) 
						{
							if (criteria instanceof SqlConditionInSelect)
							{
								return new LookupResult(LookupResult.LookupMode.EvaluativeIn);
							}
							if (inList)
							{
								return new LookupResult(LookupResult.LookupMode.Ultimate);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			throw new WrappedException(e);
		}
		return null;
	}
	
	protected boolean isLookupColumn(ColumnMetadata metaData, ColumnInfo column, String colName)
	{
		// A column qualifies when it is selectable and is either a key or has no reference value.
		return metaData.isSelectable(colName) && (column.getIsKey() || !StringUtils.hasValue(column.getReference()));
	}

	protected boolean isHavingSupported(SqlConditionNode having, IFunctionResolver resolver)
	{
		// A null HAVING passes. Without having support a HAVING fails before its expression is
		// looked at.
		if (having != null)
		{
			if (!this.havingSupported)
			{
				return false;
			}
			return isExpressionSupported((SqlExpression) having, resolver);
		}
		return true;
	}

	/**
	 * IS [NOT] DISTINCT FROM comparisons fail, and so does any engine-side function anywhere in
	 * the expression. Otherwise the order-by flag decides.
	 */
	protected boolean isOrderSpecSupported(SqlOrderSpec orderBy, IFunctionResolver resolver)
	{
		SqlExpression expr = orderBy.getExpr();
		if (expr instanceof SqlCriteria) 
		{
			ComparisonType operator = ((SqlCriteria)expr).getOperator();
			if (operator == ComparisonType.DISTINCT_FROM || operator == ComparisonType.NOT_DISTINCT_FROM)
			{
				return false;
			}
		}
		if (callsLocalFunction(expr, resolver))
		{
			return false;
		}
		return this.orderBySupported;
	}

	/** Whether the formula, or one inside it, calls a function that the engine evaluates itself (a function it doesn't hold goes to the source as written). */
	private static boolean callsLocalFunction(SqlExpression expr, IFunctionResolver resolver)
	{
		// A lookup that throws is ignored, and the search goes on through the parameters.
		if (!(expr instanceof SqlFormulaColumn) || resolver == null) return false;
		try
		{
			IFunction func = resolver.lookup(((SqlFormulaColumn) expr).getColumnName(), 2, null);
			if (func != null && !func.isServerSideFunction()) return true;
		} catch (Exception e)
		{
		}
		for (SqlExpression param : ((SqlFormulaColumn) expr).getParameters())
		{
			if (callsLocalFunction(param, resolver)) return true;
		}
		return false;
	}

	protected boolean isGroupingSupported(SqlExpression groupBy, IFunctionResolver resolver)
	{
		// A distinct-from expression always fails. Every other expression follows the group-by
		// flag.
		if (groupBy instanceof SqlDistinctFromColumn)
		{
			return false;
		}
		return this.groupBySupported;
	}

	protected boolean isDistinctSupported(SqlQueryStatement query)
	{
		// This check and the ones below ignore their argument and return the stored flag.
		return this.distinctSupported;
	}

	protected boolean isLimitSupported(SqlExpression expr) 
	{
		return this.limitSupported;
	}

	protected boolean isOffsetSupported(SqlExpression expr) {
		return this.offsetSupported;
	}

	protected boolean isUnionSupported(SqlSelectUnionStatement union) 
	{
		return this.unionSupported;
	}

	protected boolean isCteSupported(SqlCollection<SqlCommonTableExpression> table) 
	{
		return this.cteSupported;
	}

	protected boolean supportsOption(String optionName) 
	{
		// Only a JdbcConnection reports option support. For any other connection every flag loaded
		// from this method is false.
		if(connection instanceof JdbcConnection)
		{
			JdbcConnection connection = (JdbcConnection) this.connection;
			return connection.isSupported(optionName);
		}
		return false;
	}

	protected String[] getSupportedNames()
	{
		return DriverConfig.getOperators();
	}

	/**
	 * The rank key is created even when the item is null. A non-null item is also added to
	 * pendingItems, and duplicates are kept.
	 */
	protected void recordRank(Object item, OperationRank rank)
	{
		List<Object> items;
		if (!rankedItems.containsKey(rank)) 
		{
			rankedItems.put(rank, items = new ArrayList<Object>());
		} 
		else 
		{
			items = rankedItems.get(rank);
		}
		if (item != null)
		{
			items.add(item);
			addPending(item);
		}
	}

	protected void addPending(Object item)
	{
		if (pendingItems == null) 
		{
			pendingItems = new ArrayList<Object>();
		}
		pendingItems.add(item);
	}

	protected void putResult(Object key, Object value)
	{
		if(results == null)
		{
			results = new Hashtable<Object, Object>();
		}
		results.put(key, value);
	}

	/**
	 * Creates a Complete result if none exists yet, then overwrites its info.
	 */
	protected IQueryEvaluationResult updateResult(ResultInfo info)
	{
		if (result == null)
		{
			result = new EvaluationResult(ResultInfo.Complete);
		}
		result.setResultInfo(info);
		return result;
	}

	protected ResultInfo currentResultInfo() 
	{
		// Needs result to be set, which evaluateQuery does at the start of each call.
		return result.getResultInfo();
	}
	
	private IQueryEvaluationResult evaluateQuery(SQLQuery query) throws Exception 
	{
		// The shared state is reset first, so nothing from a previous statement leaks into this
		// one.
		this.query = query;
		result = new EvaluationResult(ResultInfo.Complete);
		pendingItems = null;
		rankedItems = new Hashtable<OperationRank, List<Object>>();
		results = null;

		// Only command type 1 is inspected. Any other type, and a statement that is neither
		// SELECT, UPDATE nor DELETE, is reported Complete.
		if (query.getCommandType() == 1) 
		{
			SqlParser queryStatement = query.getQuery();
			if (queryStatement.getStatement() == null) 
			{
				return new EvaluationResult(ResultInfo.None);
			}
			if (queryStatement.getSelect() != null) 
			{
				SqlCollection<SqlCommonTableExpression> table = queryStatement.getSelect().getWithClause();
				// An unsupported WITH clause returns a fresh None result instead of the shared
				// one, so no pending or ranked items come with it.
				if (table != null && table.size() > 0 && !isCteSupported(table))
				{
					return new EvaluationResult(ResultInfo.None);
				}
				return evaluateSelect(queryStatement.getSelect());
			} 
			else if (queryStatement.getUpdate() != null)
			{
				return evaluateUpdate(queryStatement.getUpdate());
			} 
			else if (queryStatement.getDelete() != null) 
			{ 	
				return evaluateDelete(queryStatement.getDelete());
			}
		}
		return new EvaluationResult(ResultInfo.Complete);
	}

	private void loadCapabilities() {
		// The "aggs" option turns on every aggregate except COUNT_DISTINCT. "joins" turns on every
		// join type. "outerjoins" covers left and right joins but not full joins, which need
		// "joinsfull".
		boolean all = supportsOption("aggs");
		this.countSupported = all || supportsOption("count");
		this.avgSupported = all || supportsOption("avg");
		this.maxSupported = all || supportsOption("max");
		this.minSupported = all || supportsOption("min");
		this.sumSupported = all || supportsOption("sum");
		this.countDistinctSupported = supportsOption("countdistinct");
		this.stdevSupported = all || supportsOption("stdev");
		this.stdevpSupported = all || supportsOption("stdevp");
		this.varSupported = all || supportsOption("var");
		this.varpSupported = all || supportsOption("varp");
		boolean allJoins = supportsOption("joins");
		boolean allOuterJoins = supportsOption("outerjoins");
		this.leftJoinsSupported = allJoins || allOuterJoins || supportsOption("leftjoins");
		this.rightJoinsSupported = allJoins || allOuterJoins || supportsOption("rightjoins");
		this.fullJoinsSupported = allJoins || supportsOption("joinsfull");
		this.innerJoinsSupported = allJoins || supportsOption("innerjoins");
		this.crossJoinsSupported = allJoins || supportsOption("crossjoins");
		this.naturalJoinsSupported = allJoins || supportsOption("naturaljoins");
		this.commaJoinsSupported = allJoins || supportsOption("commajoins");
		this.subqueriesSupported = supportsOption("subqueries");
		this.unionSupported = supportsOption("union");
		this.havingSupported = supportsOption("having");
		this.orderBySupported = supportsOption("orderby");
		this.groupBySupported = supportsOption("groupby");
		this.distinctSupported = supportsOption("distinct");
		this.limitSupported = supportsOption("limit");
		this.offsetSupported = supportsOption("offset");
		this.nestedTablesSupported = supportsOption("nestedtables");
		this.cteSupported = supportsOption("cte");
		if(connection instanceof JdbcConnection)
		{
			// For a JdbcConnection the criteria mode comes from the connection's option; otherwise
			// it comes from the global config. Both fall back to Partial.
			this.criteriaCapability = ((JdbcConnection) connection).getStringOption(DbOptions.SQLCapabilityCriteria, PARTIAL_MODE);
		} 
		else
		{
			this.criteriaCapability = ConfigHolder.config.getConfigAsString(DbOptions.SQLCapabilityCriteria, PARTIAL_MODE);
		}
	}

	/**
	 * Builds a new instance of the same class through its no-argument constructor. No connection
	 * or flags are copied, so setConnection is needed again. A null argument gives null.
	 */
	public static IQueryEvaluation cloneEvaluation(IQueryEvaluation evaluation) throws Exception {
		if (evaluation == null)
		{
			return null;
		}
		return (IQueryEvaluation) evaluation.getClass().newInstance();
	}

	/**
	 * Subclass hook that does nothing here. It runs once per evaluated SELECT, including each side
	 * of a union.
	 */
	protected void afterEvaluate(SqlQueryStatement query) {}
	
	/**
	 * Returns false when any Where-ranked or pending item refers to the criteria.
	 * resolveCriteriaValue only probes in that case.
	 */
	protected boolean isCriteriaUnclaimed(SqlCriteria criteria)
	{
		if(rankedItems != null && rankedItems.containsKey(OperationRank.Where))
		{
			for(Object item : rankedItems.get(OperationRank.Where))
			{
				if(isReferencedBy(item, criteria))
				{
					return false;
				}
			}
		}
		if(pendingItems != null)
		{
			for(Object item : pendingItems)
			{
				if(isReferencedBy(item, criteria))
				{
					return false;
				}
			}
		}
		return true;
	}
	
	protected boolean isReferencedBy(Object item, SqlCriteria criteria)
	{
		// Comparison is by identity. It descends through AND, OR and NOT and matches the criteria
		// itself or its right operand, such as an IN subquery that was added to pendingItems.
		if(item instanceof SqlCondition)
		{
			return isReferencedBy(((SqlCondition)item).getLeft(), criteria) || isReferencedBy(((SqlCondition)item).getRight(), criteria);
		}
		else if(item instanceof SqlConditionNot)
		{
			return isReferencedBy(((SqlConditionNot)item).getCondition(), criteria);
		}
		else
		{
			return criteria == item || criteria.getRight() == item;
		}
	}

	// Builds a single-column equality query used to test whether filtering on the column can be pushed down.
	private static SqlSelectStatement buildProbeStatement(SqlTable table, ColumnInfo column)
	{
		SqlCollection<SqlColumn> colList = new SqlCollection<SqlColumn>();
		SqlGeneralColumn probeCol = new SqlGeneralColumn(table, column.getColumnName());
		colList.add(probeCol);
		SqlValueExpression probeValue;
		int dataType = column.getDataType();
		// Picks a sample value by type code. Any other type returns null, so no probe is run.
		if(dataType == 12)
		{
			probeValue = new SqlValueExpression(SqlValueType.STRING, "X");
		}
		else if(JdbcTypes.isNumeric(dataType))
		{
			probeValue = new SqlValueExpression(SqlValueType.NUMBER, "1");
		}
		else if(dataType == 66647)
		{
			probeValue = new SqlValueExpression(SqlValueType.STRING, StringUtils.getSampleValue());
		}
		else
		{
			return null;
		}
		SqlCriteria probeCriteria = new SqlCriteria(probeCol, ComparisonType.EQUAL, probeValue);
		// The probe selects the single column from the same table, filtered only by the equality.
		return new SqlSelectStatement(colList, null, probeCriteria, null, null, false, table, null, false, null, null, false, null);
	}
	
	/**
	 * True means the formula column is treated as not pushable. That happens when the resolver
	 * rejects it server side, when lookup throws or finds nothing, or when it finds a
	 * LocalAggregateFunction. With no resolver the result is false.
	 */
	private boolean isServerSideFormula(SqlColumn column, IFunctionResolver resolver)
	{
		IFunction func = null;
		// Needs this.query to be set. A column with no table of its own is resolved against the
		// statement's main table.
		SqlStatement statement = query.getQuery().getStatement();
		
		if(resolver != null)
		{
			if(!resolver.isServerSideFunction(column.getTable() == null ? statement.getTable() : column.getTable(), (SqlFormulaColumn) column, true))
			{
				return true;
			}
			try
			{
				func = resolver.lookup(column.getColumnName(), 2, null);
			} catch(Exception e)
			{
				func = null;
			}
			if (func == null || func instanceof LocalAggregateFunction)
			{
				return true;
			}
			return false;
		}
		return false;
	}
}
