/*
 * Runs SQL statements as one link in a chain of data-access objects, deciding per query whether
 * the next link can take it whole or whether this engine must split it up and run the parts
 * itself. For each SELECT it asks the next access point, or the connection's query evaluation, how
 * much of the query the source can handle. Complete answers are passed straight down. Partial
 * answers are split by QueryPushdownAnalyzer and run through table or set operators that share one
 * cancellation flag. UPDATEs the source can only partly run are rewritten: subqueries become
 * constants and joined updates become per-row UPDATEs. Tracing uses one QueryTracer per thread,
 * kept in a static table and found through the statement's root state store; metadata and
 * transaction calls go to ChainAccess.
 */
package IxriRo;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.DataStatementStateStore;
import cdata.sql.DbOptions;
import cdata.sql.ErrorRecord;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.ILogger;
import cdata.sql.IPageResult;
import cdata.sql.IQueryEvaluation;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.JoinType;
import cdata.sql.NormalizationOptionBuilder;
import cdata.sql.NormalizationOptions;
import cdata.sql.PreparedResult;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.ResultInfo;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlColumnMeta;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectIntoStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.SqlWildcardColumn;
import cdata.sql.StatementType;
import cdata.sql.TableInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/// Root class in execution stack.
/// Process query statement, evaluates it and execute.

public class ExecModel
		implements ExtendedDataAccess {
	/**
	 * Key in the root statement state store that holds the name of the thread that began
	 * execution; tracerFor reads it back to find that thread's tracer, so nested sub-statements
	 * log into the same trace as the top-level query.
	 */
	public static final String tracerIdKey = "TracerIdStatementStateStoreKey";
	/**
	 * When this key is present in a statement's state store, its boolean value replaces the
	 * isNotChained test in executeWithPostProcessing when deciding whether result post-processing
	 * runs.
	 */
	public static final String executedFromTopKey = "ExecutedFromTopOfChain";

	/**
	 * Static helper that cannot be instantiated because its only constructor is private.
	 */
	static class SelectQueryCheck {
		private SelectQueryCheck() {
		}

		/**
		 * Reads the statement type from the parsed query; compareTo on the enum gives zero only
		 * when the type is SELECT.
		 */
		public final static boolean isSelect(SQLQuery query) throws Exception {
			return query.getQuery()
					.getStatementType()
					.compareTo(StatementType.SELECT) == 0;
		}

	} // class SelectQueryCheck

	//////////////////////////////////////////////////////////////////////////
	//////
	//////	Members
	//////
	//////////////////////////////////////////////////////////////////////////
	private ChainAccess chain;
	/**
	 * Null when the single-argument constructor is used. Paths that read settings or register
	 * functions through it need one of the constructors that take a connection.
	 */
	private EngineConnectionContext connection;
	/**
	 * One flag per instance, handed to every operator built by createOperator. cancelQuery sets it
	 * when cancellation is not forwarded, and executeDecomposedQuery resets it before each
	 * decomposed run.
	 */
	private CancellationFlag cancelState = new CancellationFlag();
	private ExecOptions options;
	private static int instanceCount = 0;
	/**
	 * Each instance takes the current counter value and then increments it, so the first instance
	 * is 0 and the next is 1; the id only appears in trace messages through describeInstance.
	 */
	private int instanceId = instanceCount++;
	public static boolean traceEnabled = false;
	/**
	 * Level passed to every TracerConfig and TracerLevelConfig created by startTrace.
	 */
	public static int tracerLevel = 0;
	/**
	 * At most one tracer per thread name; starting a second trace on the same thread replaces the
	 * earlier entry in the table.
	 */
	private static Hashtable<String, QueryTracer> tracers = new Hashtable<>();
	public static boolean executionDisabled = false;
	public static boolean debugEnabled = false;

	/**
	 * Starts an unnamed trace in verbose mode, which adds a per-level configuration.
	 */
	public static void beginTrace() throws Exception {
		startTrace(null, true);
	}

	/**
	 * Starts a trace with the given name in non-verbose mode, so no TracerLevelConfig is attached.
	 */
	public static void beginNamedTrace(String traceName) throws Exception {
		startTrace(traceName, false);
	}

	/**
	 * Registers the new tracer under the current thread's name, so later executeQuery calls on
	 * this thread that store the same name under tracerIdKey log into it.
	 */
	public static void startTrace(String traceName, boolean verbose) {
		final TracerEntry newTracer = new TracerEntry(new TracerConfig(tracerLevel, traceName),
				verbose ? new TracerLevelConfig(tracerLevel) : null);
		tracers.put(currentThreadName(), newTracer);
	}

	/**
	 * Returns the collected text and removes the tracer, or returns null when no trace was started
	 * on this thread. close runs even if getText throws, but in that case the table entry is left
	 * in place because remove comes after the try block.
	 */
	public static TraceResult endTrace() throws Exception {
		String threadName = currentThreadName();
		if (tracers.containsKey(threadName)) {
			final QueryTracer tracer = tracers.get(threadName);
			final String text;
			try {
				text = tracer.getText();
			} finally {
				tracer.close();
			}
			tracers.remove(threadName);
			return new TraceText(text);
		}
		return null;
	}

	/**
	 * The thread name is the only key that links startTrace, executeQuery and endTrace.
	 */
	public static String currentThreadName() {
		return Thread.currentThread().getName();
	}

	/**
	 * Builds a link without a connection context. The next access point must be non-null and must
	 * not be this object, so the chain can never point back at itself.
	 */
	public ExecModel(IDataAccess next) {
		Check.require(next != null, "You should pass data source instance to ExecModel c-tor");
		Check.require(next != this, "When class is inherited, you cannot use 'this' instance as argument value in c-tor. "
				+ "You should override ExecModel methods instead.");
		chain = new ChainAccess(null, next);
		options = ExecOptions.DEFAULT;

		if (connection != null)
			configurePageSize();
	}

	/**
	 * Same as the three-argument constructor with ExecOptions.DEFAULT.
	 */
	public ExecModel(IDataConnection connection, IDataAccess next) {
		this(connection, next, ExecOptions.DEFAULT);
	}

	public ExecModel(IDataConnection connection, IDataAccess next, ExecOptions options) {
		// Throws ClassCastException unless the connection is a EngineConnectionContext.
		this.connection = (EngineConnectionContext) connection;

		Check.require(next != null, "You should pass data source instance to ExecModel c-tor");
		Check.require(next != this, "When class is inherited, you cannot use 'this' instance as argument value in c-tor. "
				+ "You should override ExecModel methods instead.");
		// The chain keeps both the connection context and the next access point; all delegated
		// metadata, transaction and execution calls go through it.
		chain = new ChainAccess(this.connection, next);

		// Functions are registered before options are assigned; registration only needs the
		// connection, while configurePageSize below writes into options and must therefore run
		// after the assignment.
		registerFunctions();

		this.options = options;

		// Throws a RuntimeException when the page-size source is Fixed or ConnectionString and the
		// resulting value is not positive, so construction fails on a bad setting.
		configurePageSize();
	} // ExecModel c-tor

	/**
	 * Constructor for subclasses that act as the end of the chain: there is no next access point,
	 * so every do* method must be overridden, because each one requires a next access. Functions
	 * are not registered and the page size keeps the default options.
	 */
	protected ExecModel(IDataConnection connection) {
		this.connection = (EngineConnectionContext) connection;
		chain = new ChainAccess(this.connection, null);
		options = ExecOptions.DEFAULT;
	}

	//////////////////////////////////////////////////////////////////////////
	//////
	//////	IDataAccess methods invocation helpers (public)
	//////
	//////////////////////////////////////////////////////////////////////////
	@Override
	public EngineConnectionContext getConnectionContext() {
		return connection;
	}

	@Override
	public IQueryEvaluationResult executeStatement(IDataStatement statement)
			throws Exception {
		// Uses the next access point as the evaluator when it implements IQueryEvaluation;
		// otherwise asks the connection context for one.
		IQueryEvaluation evaluation = (chain.getNextAccess() instanceof IQueryEvaluation)
				? (IQueryEvaluation) chain.getNextAccess()
				: getConnectionContext().getQueryEvaluation();
		long startTime = System.currentTimeMillis();
		IQueryEvaluationResult result;
		// Statements that carry an UPDATE part are checked with canExecuteCUD on the SQLQuery; all
		// others are checked with canExecute on the whole statement.
		if (statement.getQuery().getQuery().getUpdate() != null) {
			result = evaluation.canExecuteCUD(statement.getQuery());
		} else {
			result =
					evaluation.canExecute(statement);
		}
		// The elapsed milliseconds are logged to the statement's tracer, which is a NullTracer
		// when no trace is active.
		long evaluationTimeSpan = System.currentTimeMillis() - startTime;
		QueryTracer tracer = tracerFor(statement);
		tracer.log(
				String.format("Query has been evaluated in %d msec",
						evaluationTimeSpan), LogLevel.INFO);

		return result;
	} // executeStatement

	@Override
	public ExecOptions getExecOptions() {
		return options;
	}

	@Override
	public SessionAccess getSession() {
		// Creates a new SessionAccess on every call, wrapping the connection context and its
		// secondary data access. Callers use it to re-issue a query from the top of the chain.
		return new SessionAccess(getConnectionContext(), getConnectionContext().getSecondaryDataAccess());
	}

	//////////////////////////////////////////////////////////////////////////
	//////
	//////	ExtendedDataAccess methods invocation helpers (public)
	//////
	//////////////////////////////////////////////////////////////////////////
	@Override
	public DataStore prepareStatement(IDataStatement sourceStatement
			, SqlParser clonedParser
			, QueryParameterCollection parameters
			, SubQueryBinding resultCollector) {
		// The sub-statement keeps a link to its source statement and uses the cloned parser, so
		// changes to the clone never touch the source query.
		SubStatementWrapper subQueryRoot =
				new SubStatementWrapper(sourceStatement, new SQLQuery(clonedParser, sourceStatement.getQuery().getCommandType())
						, parameters, resultCollector, options);

		// Merge-join preparation runs only for statements that are not already DataStores, that
		// is, top-level statements, and only when neither the options nor the
		// DisableMergeOptimization connection setting turn it off.
		if (!(sourceStatement instanceof DataStore)
				&& !options.isMergeOptimizationDisabled()
				&& !connection.getBooleanSetting("DisableMergeOptimization", false)
		) {
			subQueryRoot.prepareMergeJoin(clonedParser.getSelect(), this);
		}
		return subQueryRoot;
	}

	@Override
	public JoinResult createJoin(SqlStatement statement, EvaluatorContext aggOptions, SqlTable tableOptions
			, JoinType firstJoin) throws Exception {
		// Delegates to the next access point when it is an ExtendedDataAccess and the statement is
		// not a union; otherwise builds the operator locally.
		return isChainable(statement)
				? ((ExtendedDataAccess) chain.getNextAccess())
				.createJoin(statement, aggOptions, tableOptions, firstJoin)
				: createOperator(statement, aggOptions, tableOptions, firstJoin);
	} // createJoin

	//////////////////////////////////////////////////////////////////////////
	//////
	//////	IDataAccess interface (helpers)
	//////
	//////////////////////////////////////////////////////////////////////////
	public boolean isNotChained(IDataStatement statement) {
		// Statements created by prepareStatement are DataStores, so this returns true only for
		// statements that came from outside this engine, and executeQuery uses it to tell the
		// top-level call from nested ones.
		return !(statement instanceof DataStore);
	}

	public String describeInstance(int id) {
		return "instance #" + String.valueOf(id);
	}

	@Override
	public void closeStatement(IDataStatement statement) {
		// Only logs the executed query text at level 3 when a logger exists; nothing is released
		// here, and callers use it before re-issuing a statement.
		EngineConnectionContext ctx = getConnectionContext();
		ILogger logger = ctx.getLogger();
		if (logger != null) {
			String command = statement.getQuery().getQuery().getOriginal();
			if (command == null) {
				// Falls back to rendering the parsed statement when the original text is not
				// available.
				command = statement.getQuery().getQuery().getStatement().toString();
			}

			String userConnectionId = ctx.getConnectionProperty("_userconnection");
			logger.log(3,
					LogCategory.execNormalize
							.withConnId(userConnectionId)
							.withQryId(statement.getUserStatementId()),
					MessageFormatter.format("Executing query: [{0}]",
							new Object[]{command})
			);
		}
	} // closeStatement (public)

	/**
	 * Walks outward through nested DataStores via getSourceStatement. Returns the first store holding
	 * results for the same source table name. Returns null when there is no SELECT, no table, or
	 * the table is not a source table.
	 */
	static SharedResult findSharedResult(IDataStatement statement, QueryTracer tracer) throws Exception {
		IDataStatement currentStatement = statement;
		if (currentStatement.getQuery() == null
				|| currentStatement.getQuery().getQuery() == null
				|| currentStatement.getQuery().getQuery().getSelect() == null
				|| currentStatement.getQuery().getQuery().getSelect().getTable() == null)
			return null;

		DataStore tested = null;
		SqlTable table = currentStatement.getQuery().getQuery().getSelect().getTable();
		if (!table.isSourceTable())
			return null;
		String dataSourceName = table.getName();
		String tableAlias = table.getAlias();
		// Each iteration checks one DataStore and then moves to its source statement; the walk
		// ends at the first statement that is not a DataStore.
		while (currentStatement instanceof DataStore) {
			tested = (DataStore) currentStatement;
			// Lookup is by table name rather than alias, so two aliases of the same source table
			// find the same stored result; SharedResult decides whether this alias consumes it or
			// creates it.
			ExtendedResultSet result = tested.getResults(dataSourceName);
			if (result != null) {
				SharedResult shared = new SharedResult(tested, dataSourceName, tableAlias, result);
				tracer.log("Shared result set for data source name: " + dataSourceName
						+ "; " + (shared.isConsumer() ? "consumed by alias: " : "instantiated for alias: ") + tableAlias
						, LogLevel.COMMENTS);
				return shared;
			}
			currentStatement = tested.getSourceStatement();
		}
		return null;
	} // findSharedResult

	//////////////////////////////////////////////////////////////////////////
	//////
	//////	Other helpers
	//////
	//////////////////////////////////////////////////////////////////////////
	private void configurePageSize() throws RuntimeException {
		// Derives the page size from one of three sources. Fixed: FixedPageSize times 5, so 200
		// gives 1000 and a missing value gives -5. ConnectionString: the PageSize property times
		// 5, where a missing or non-numeric value leaves size at -1 and gives -5. Any other source
		// reads SQLEngineCacheSize without scaling.
		String valueSrc = connection.getStringOption(DbOptions.PageSizeValueSource, "Other");
		int pageSize = -1;
		boolean criticalError = true;

		if (StringUtil.equalsIgnoreCase(valueSrc, "Fixed")) {
			pageSize = connection.getIntOption(DbOptions.FixedPageSize, -1) * 5;
		} else if (StringUtil.equalsIgnoreCase(valueSrc, "ConnectionString")) {
			int size = -1;
			String sPageSize = connection.getConnectionProperty("PageSize");
			if (sPageSize != null) {
				try {
					// new Integer(String) throws NumberFormatException on non-numeric text; the
					// error is only logged and size stays -1.
					size = new Integer(sPageSize);
				} catch (Exception e) {
					ILogger logger = connection.getLogger();
					if (logger != null) {
						QueryEngineContext.logWithLevel(2
								, "Wrong connection property 'PageSize' value: " + sPageSize
										+ "[" + e.getMessage() + "]"
								, logger);
					}
				}
			} else {
				ILogger logger = connection.getLogger();
				if (logger != null) {
					QueryEngineContext.logWithLevel(2,
							"Connection property 'PageSize' is not initialized", logger);
				}
			}

			pageSize = size * 5;
		} else {
			// The cache-size source is non-critical, so a missing or bad value (-1) is written to
			// the options instead of throwing.
			criticalError = false;
			int size = -1;
			String cacheSize = connection.getConnectionProperty("SQLEngineCacheSize");
			if (cacheSize != null) {
				try {
					size = new Integer(cacheSize);
				} catch (Exception e) {
					ILogger logger = connection.getLogger();
					if (logger != null) {
						QueryEngineContext.logWithLevel(2,
								"Wrong connection property 'SQLEngineCacheSize' (default value will be used): " + cacheSize
										+ "[" + e.getMessage() + "]"
								, logger);
					}
				}
			}

			pageSize = size;
		}

		// Example: Fixed source with FixedPageSize unset gives -5, which is not positive, so this
		// throws; the same -5 can never come from the non-critical branch.
		if (pageSize <= 0 && criticalError) {
			throw new RuntimeException("Page size is either wrong or not assigned.");
		}

		options.setPageSize(pageSize);
	} // configurePageSize (private)

	private JoinResult createOperator(SqlStatement sourceQuery
			, EvaluatorContext aggOptions
			, SqlTable filter
			, JoinType filterType) throws Exception {
		// DISTINCT is applied by the operator only at the outermost level (JoinType.NONE) and only
		// for query statements that declare it.
		boolean distinct = filterType == JoinType.NONE
				&& (sourceQuery instanceof SqlQueryStatement)
				&& ((SqlQueryStatement) sourceQuery).isDistinct();
		if (sourceQuery instanceof SqlSelectUnionStatement) {
			SqlSelectUnionStatement query = (SqlSelectUnionStatement) sourceQuery;
			JoinResult splitIterator;
			// The union type string picks the set operator; any value other than EXCEPT or
			// INTERSECT, such as UNION, gets UnionOperator.
			switch (query.getUnionType()) {
				case "EXCEPT":
					splitIterator =
							new ExceptOperator(chain, this, query, filterType, cancelState, distinct, aggOptions);
					break;
				case "INTERSECT":
					splitIterator =
							new IntersectOperator(chain, this, query, filterType, cancelState, distinct, aggOptions);
					break;
				default:
					splitIterator =
							new UnionOperator(chain, this, query, filterType, cancelState, distinct, aggOptions);
			}

			return splitIterator;
		} else {
			// A non-union statement becomes a TableOperator over the given table, all sharing the
			// chain, this instance and the cancellation flag.
			return new TableOperator(chain, this, filter, filterType, cancelState, distinct, aggOptions);
		}
	} // createOperator

	/**
	 * Returns a NullTracer when the statement is null, when the root state store has no tracer id,
	 * or when the trace for that id has already ended, so callers can always log without null
	 * checks.
	 */
	public static QueryTracer tracerFor(IDataStatement statement) {
		if (statement == null) {
			return NullTracer.getInstance();
		}
		String tracerId = (String) statement
				.getStateStore()
				.getRootStateStore()
				.get(tracerIdKey);
		return (tracerId != null && tracers.containsKey(tracerId))
				? tracers.get(tracerId)
				: NullTracer.getInstance();
	} // tracerFor

	//////////////////////////////////////////////////////////////////////////
	//////
	//////	Query execution part
	//////
	//////////////////////////////////////////////////////////////////////////
	private IResultSet executeWithTracing(DataStore sourceStatement, int maxLength, QueryPushdownAnalyzer pushdown, String comment) throws Exception {
		// The builder executes the DataStore locally using the pushdown plan; the same object is
		// returned as the result set.
		ResultSetBuilder resultSet = new ResultSetBuilder(this);
		QueryTracer tracer = tracerFor(sourceStatement);
		Exception lastException = null;
		try {
			// The comment gains a distinct-projection prefix when the statement's SELECT is
			// DISTINCT; every null check is needed because any part of the query chain may be
			// absent.
			tracer.enter(sourceStatement, 
					(sourceStatement.getQuery() != null
						&& sourceStatement.getQuery().getQuery() != null
						&& sourceStatement.getQuery().getQuery().getSelect() != null
						&& sourceStatement.getQuery().getQuery().getSelect().isDistinct()) ? " ++ distinct projection ++ " + comment : comment);
			resultSet.execute(sourceStatement, maxLength, pushdown);
		} catch (Exception e) {
			lastException = e;
			throw e;
		} finally {
			// The caught exception is handed to the tracer so a failed step is recorded as failed;
			// it is still rethrown.
			tracer.leave(lastException, resultSet);
		}
		return resultSet;
	}

	private IResultSet pushUpdateDown(IDataStatement sourceStatement
			, QueryParameterCollection parameters
			, int maxLength) throws Exception {
		IResultSet resultSet = null;
		Exception lastException = null;
		QueryTracer tracer = tracerFor(sourceStatement);
		try {
			// Logs the statement, then runs it through a fresh session, so the UPDATE goes through
			// the whole chain from the top again.
			closeStatement(sourceStatement);
			tracer.enter(sourceStatement, "UPDATE pushed to the top data access.");
			resultSet = getSession().executeQuery(sourceStatement, parameters, maxLength);
		} catch (Exception e) {
			lastException = e;
			throw e;
		} finally {
			tracer.leave(lastException, resultSet);
		}
		return resultSet;
	} // pushUpdateDown

	/**
	 * Turns an UPDATE the source can only partly run into statements it can run. SELECT subqueries
	 * in SET are run first and replaced by constants. Without a FROM clause one rewritten UPDATE
	 * is pushed down; with a FROM clause the join is run as a SELECT and each row becomes its own
	 * UPDATE.
	 */
	private IResultSet executeUpdateWithSubqueries(IDataStatement sourceStatement
			, SqlUpdateStatement query
			, QueryParameterCollection parameters
			, int maxLength) throws Exception {
		SqlUpdateStatement sourceQuery = query;
		SqlTable table = sourceQuery.getTable();
		SqlCollection from = sourceQuery.getFromClause();

		// collect the SET values; SELECT sub-queries in the SET clause are pre-executed
		SqlCollection<SqlColumn> setClause = sourceQuery.getColumns();
		SqlCollection<SqlColumn> columns = new SqlCollection<>();
		// Indexed in parallel with setClause; entries stay null for SET items that are not
		// subqueries.
		SqlSelectStatement[] subqueries = new SqlSelectStatement[setClause.size()];
		for (int i = 0; i < setClause.size(); i++) {
			SqlColumn column = setClause.get(i);
			SqlExpression valueExpr = column.getValueExpr();
			// A column reference as the value is kept as that column.
			if (valueExpr instanceof SqlColumn) {
				subqueries[i] = null;
				columns.add((SqlColumn) column.getValueExpr());
			} else if (valueExpr instanceof SqlValueExpression) {
				SqlConstantColumn constantColumn = new SqlConstantColumn((SqlValueExpression) valueExpr);
				columns.add(constantColumn);
			} else if (valueExpr instanceof SqlSubQueryExpression
					&& ((SqlSubQueryExpression) valueExpr).getQuery() instanceof SqlSelectStatement
					&& !(((SqlSubQueryExpression) valueExpr).getQuery() instanceof SqlSelectIntoStatement)) {
				subqueries[i] = (SqlSelectStatement) ((SqlSubQueryExpression) valueExpr).getQuery();
				columns.add(null);
			} else {
				throw DriverErrors.toDriverException(new ErrorRecord(393220,
						"Expression cannot be assigned in UPDATE statement"));
			}
		}

		// Fills the placeholders in place and returns the same collection. Example: SET a = 1, b =
		// (SELECT MAX(x) FROM t) gives columns [constant 1, null] and subqueries [null, select];
		// afterwards columns are [constant 1, constant MAX value].
		SqlCollection<SqlColumn> updateQuery = resolveSetClauseValues(columns, subqueries, parameters);

		// no join in the FROM clause. Push UPDATE statement down to the Data Source
		if (from == null || from.size() == 0) {
			// Works on a clone so the parsed source statement is not changed; each SET item is
			// rebuilt with its original target table, name and alias and the resolved value
			// expression.
			SqlUpdateStatement updateStatement = (SqlUpdateStatement) sourceQuery.clone();
			SqlCollection updateColumns = updateStatement.getColumns();
			for (int i = 0; i < setClause.size(); i++) {
				SqlColumn column = setClause.get(i);
				if (setClause.get(i) != updateQuery.get(i)) // value was replaced by the pre-executed subquery
					updateColumns.set(i, new SqlGeneralColumn(column.getTable(), column.getColumnName(), column.getAlias(), updateQuery.get(i).getExpr()));
			}

			updateStatement.setColumns(updateColumns);
			SqlParser updateQueryParser = new SqlParser(updateStatement);
			IDataStatement statementWrapper = prepareStatement(sourceStatement, updateQueryParser, parameters, null);
			return pushUpdateDown(statementWrapper, parameters, maxLength);
		} else { // join in the FROM clause. Need to pre-execute join and then update records one by one.
			// The SELECT result has the SET values first and then every column of the target
			// table; the loops below depend on this order.
			updateQuery.add(new SqlWildcardColumn(table));

			SqlSelectStatement selectQuery = new SqlSelectStatement(sourceQuery.getDialectProcessor());
			selectQuery.setColumns(updateQuery);
			selectQuery.setCriteria(sourceQuery.getCriteria());
			selectQuery.setTables(from);
			selectQuery.setParameterList(sourceQuery.getParameterList());

			SqlParser parser = new SqlParser(selectQuery);
			// The synthetic SELECT is normalized with the connection's options before it is
			// prepared, as a parsed query would be.
			SqlParser.normalize(parser, connection, connection.getNormalizationOption());

			DataStore preparedQuery = prepareStatement(sourceStatement, parser, parameters, null);
			IResultSet resultSet = getSession().executeQuery(preparedQuery, parameters, 0);
			// The try block closes the driving SELECT result even when a per-row UPDATE fails.
			try {

			// dynamically build UPDATE with SELECT results
			StringBuilder builder = new StringBuilder();
			int affectedRows = 0;
			builder.append("UPDATE ");
			// Shared prefix for every row. Example: with SET a and b on table t it becomes UPDATE
			// [t] SET [a]=@1, [b]=@2.
			builder.append(SqlBuilder.createBuilder().buildTable(table)).append(" SET ");

			QueryParameterCollection updateParameters = new QueryParameterCollection();
			ColumnInfo[] metadata = resultSet.getMetadata();
			// One parameter per result column, named by its 1-based position, but only the first
			// setClause.size() columns appear in the SET text.
			for (int i = 0; i < metadata.length; i++) {
				Integer ordinal = Integer.valueOf(i + 1);
				String name = ordinal.toString();
				updateParameters.add(new QueryParameter(name, metadata[i].getDataType(), null));
				if (i < setClause.size()) {
					if (i > 0)
						builder.append(", ");

					builder.append("[").append(setClause.get(i).getColumnName()).append("]");
					builder.append("=@").append(name);
				}
			}

			// For each joined row the prefix is copied and a WHERE clause is built from the
			// target-table columns, so the statement addresses that row by all its values.
			while (resultSet.next()) {
				StringBuilder updateSql = new StringBuilder().append(builder);
				updateSql.append(" WHERE ");

				// loop over each row and build criteria expression
				// that certainly specifies one row for update
				// if interleaving value is null -> IS NULL statement is used
				for (int j = 0; j < metadata.length; j++) {
					QueryParameter parameter = updateParameters.get(j);
					Object value = resultSet.getValue(j);
					// The shared parameter collection is overwritten with the current row's values
					// before each per-row UPDATE is built and run.
					parameter.setValue(value);

					// criteria is build from the columns that are not in the SET clause
					if (j >= setClause.size()) {
						// AND goes before every criterion except the first target-table column.
						// Example: SET a, b and result columns [a, b, id, name] with row (5, 6, 1,
						// null) gives WHERE [id]=@3 AND [name] IS NULL.
						if (j > setClause.size())
							updateSql.append(" AND ");

						updateSql.append("[").append(metadata[j].getColumnName()).append("]");
						// A null value is matched with IS NULL, because a parameter compared with
						// = would not match a null column.
						if (value == null)
							updateSql.append(" IS NULL");
						else
							updateSql.append("=@").append(parameter.getName());
					}
				}

				// special (embedded) ExecModel execution of UPDATE statement
				SqlParser updateQueryParser = SqlParser.Parse(updateSql.toString());
				// The generated text is parsed again and prepared as a sub-statement of the
				// original, then run with the per-row parameters rather than the caller's.
				IDataStatement statementWrapper = prepareStatement(sourceStatement, updateQueryParser, parameters, null);

				// special execution (no final results)
				IResultSet updateResultSet = pushUpdateDown(statementWrapper, updateParameters, maxLength);
				try {
					// Rows affected are summed over all per-row UPDATEs; the per-row result is
					// closed even if reading the count throws.
					affectedRows += updateResultSet.getRowsAffected();
				} finally {
					updateResultSet.close();
				}
			}

			return new RowsAffectedResult(affectedRows);
			} finally {
				resultSet.close();
			}
		}
	} // executeUpdateWithSubqueries

	/**
	 * Runs each non-null subquery through a fresh session and writes its single value into the
	 * matching slot of updateQuery. Entries without a subquery are left as they are.
	 */
	private SqlCollection<SqlColumn> resolveSetClauseValues(SqlCollection<SqlColumn> updateQuery
			, SqlSelectStatement[] subqueries
			, QueryParameterCollection parameters) throws Exception {
		for (int i = 0; i < subqueries.length; i++) {
			SqlSelectStatement subquery = subqueries[i];
			if (subquery != null) {
				// each subquery must return a single column
				if (subquery.getColumns().size() != 1)
					throw DriverErrors.toDriverException(new ErrorRecord(393217, "Multiple values cannot be assigned in the SET clause"));

				SqlParser clone = new SqlParser(subquery);
				SQLQuery node = new SQLQuery(clone, 1);
				IDataStatement statement = createStatement(node);

				IResultSet metadataRS = getSession().executeQuery(statement, parameters, 0);
				try {
				metadataRS.absolute(-1);
				// An empty result is rejected, so a SET value can never silently become missing.
				if (!metadataRS.next())
					throw DriverErrors.toDriverException(new ErrorRecord("Result of the SELECT query in the SET clause is empty."));

				// The constant takes the data type of the first result column and the value of the
				// first row.
				SqlValue columnValue = new SqlValue(metadataRS.getMetadata()[0].getDataType(),
						metadataRS.getValue(0), null);

				// overwrite sub select query with constant column expression
				SqlValueExpression valueExpression = new SqlValueExpression(columnValue);
				SqlConstantColumn column = new SqlConstantColumn(valueExpression);
				// A second row means the subquery is not scalar and the whole UPDATE fails.
				if (metadataRS.next())
					throw DriverErrors.toDriverException(new ErrorRecord("Result of the SELECT query is not scalar value in the SET clause."));

				updateQuery.set(i, column);
				} finally {
					metadataRS.close();
				}
			}
		}

		return updateQuery;
	} // resolveSetClauseValues

	@Override
	public IResultSet fetchPage(DataStore sourceStatement, int maxLength, boolean cascade)
			throws Exception {
		QueryTracer tracer = tracerFor(sourceStatement);
		// cascade true runs the page locally with a pushdown plan; false re-issues a SELECT from
		// the top of the chain and rejects anything else.
		if (cascade) {
			SQLQuery query = sourceStatement.getQuery();
			QueryPushdownAnalyzer pushDownRequests = new QueryPushdownAnalyzer(query.getQuery().getStatement(), getConnectionContext(), options, tracer);
			final String comment;
			boolean useDirectRecursion = true;
			// For recursive selects, re-evaluation runs only when the select asks for it;
			// otherwise the analyzer is used without an evaluation result.
			if (query.getQuery().getSelect() instanceof RecursiveSelect) {
				useDirectRecursion = ((RecursiveSelect) query.getQuery().getSelect()).requiresReevaluation();
			}
			if (useDirectRecursion) {
				IQueryEvaluationResult pageEvaluation = executeStatement(sourceStatement);
				pushDownRequests.applyResult(pageEvaluation, true);
				tracer.logEvaluation(pageEvaluation, pushDownRequests.getMinRank());
			}
			// Produces Direct recursion, or Direct recursion (re-evaluation bypassed) when
			// evaluation was skipped.
			comment = "Direct recursion" + (useDirectRecursion ? "" : " (re-evaluation bypassed)");

			return executeWithTracing(sourceStatement, maxLength, pushDownRequests, comment);
		} else {
			if (SelectQueryCheck.isSelect(sourceStatement.getQuery())) {
				tracer.log("Pushing query to the top IDataAccess recursively", LogLevel.ACTION);
				closeStatement(sourceStatement);

				IDataAccess ds = getSession();
				tracer.logPushdown(sourceStatement);
				// The statement's own parameters are used, not parameters from an outer call.
				return ds.executeQuery(sourceStatement, sourceStatement.getQueryParameters(), maxLength);
			} // Select was push down to the end of chain
			throw DriverErrors.toDriverException(new ErrorRecord(393220
					, "Provider doesn't support query: "
					+ SqlBuilder.createBuilder().build(sourceStatement.getQuery().getQuery().getStatement())));
		}
	} // fetchPage

	/*
	 * connect to the data source
	 */
	@Override
	public void connect() throws Exception {
		chain.connect();
	}

	/**
	 * disconnect from the source
	 */
	@Override
	public void disconnect() throws Exception {
		chain.disconnect();
	}

	/**
	 * return next access point in the execution stack
	 */
	@Override
	public IDataAccess getNext() throws Exception {
		return chain.getNextAccess();
	}

	/**
	 * Returns null unless the target table is a metadata table according to its catalog, schema
	 * and name, so the caller can fall back to normal execution.
	 */
	private IResultSet executeMetaQuery(IDataStatement sourceStatement
			, QueryParameterCollection params
			, int maxLength
			, MetaQueryExecutor executor) throws Exception {
		SqlParser sourceParser = sourceStatement.getQuery().getQuery();
		SqlTable table = sourceParser.getStatement().getTable();
		if (table != null && DataTypes.isMetadataTable(table.getCatalog(), table.getSchema(), table.getName())) {
			// The query is rewritten against the connection's session before it is prepared and
			// run by the meta-query executor.
			SqlParser clonedParser = AsteriskExpander.prepareMetaQuery(sourceParser, connection.getSession());
			IDataStatement clonedStatement = prepareStatement(sourceStatement, clonedParser, params, null);
			return executor.executeQuery(clonedStatement, params, maxLength);
		} else {
			return null;
		}
	} // executeMetaQuery

	@Override
	public IResultSet executeQuery2(IDataStatement sourceStatement, QueryParameterCollection parameters, int maxLength) throws Exception {
		// Null means this method did not handle the statement: a passive next access point or a
		// pass-through query leaves it to the caller.
		if (chain.getNextAccess() instanceof PassiveAccess)
			return null;
		if (sourceStatement.getQueryPassThrough()) // pass-through command is kept without optimization
			return null;

		IResultSet resultSet = null;
		Exception lastException = null;
		QueryTracer tracer = tracerFor(sourceStatement);
		try {
			tracer.enter(sourceStatement, "Ensure meta query context.");

			IDataConnection con = sourceStatement.getConnection();
			// Meta-queries use the session of an engine connection context; any other connection
			// is used directly.
			IDataConnection metaSession = (con instanceof EngineConnectionContext) ? ((EngineConnectionContext) con).getSession() : con;
			MetaQueryExecutor executor = new MetaQueryExecutor(metaSession);
			IQueryEvaluationResult result = executor.evaluate(sourceStatement);
			ResultInfo resultInfo = result.getResultInfo();
			tracer.log("Look for meta-query context with meta-query evaluation", LogLevel.INFO);
			// Complete runs the query as a meta-query, which can still return null for a
			// non-metadata table. Partial decomposes it locally. Any other evaluation result
			// leaves the switch and returns null at the end.
			switch (resultInfo) {
				case Complete:
					resultSet = executeMetaQuery(sourceStatement, parameters, maxLength, executor);
					return resultSet;

				case Partial:
					QueryPushdownAnalyzer pushdownAnalyzer =
							new QueryPushdownAnalyzer(sourceStatement.getQuery().getQuery().getStatement(),
									getConnectionContext(), options, tracer);
					pushdownAnalyzer.applyResult(result, false);
					tracer.logEvaluation(result, pushdownAnalyzer.getMinRank());

					// Partial evaluation: the query contains complex meta-data or mixed meta-data/data query,
					// so it is executed directly with the pushdown analyzer.
					DataStore substitutedStatement = prepareStatement(sourceStatement, sourceStatement.getQuery().getQuery(), parameters, null);
					resultSet = executeWithTracing(substitutedStatement, maxLength, pushdownAnalyzer,
							"Execution of complex meta-data or mixed meta-data/data query.");
					return resultSet;
			}
		} catch (Exception e) {
			lastException = e;
			throw e;
		} finally {
			tracer.leave(lastException, resultSet);
		}
		return null;
	} // executeQuery2

	/**
	 * With ensureMetaEvaluation the meta-query path is tried first and a non-null result is
	 * returned unchanged; otherwise the chain executes, and the query's LIMIT is applied only in
	 * that mode.
	 */
	private IResultSet executeWithOptionalMeta(IDataStatement statement
			, QueryParameterCollection parameters
			, int maxLength
			, String traceMessage
			, boolean ensureMetaEvaluation) throws Exception {
		IResultSet resultSet = null;
		Exception lastException = null;
		QueryTracer tracer = tracerFor(statement);

		try {
			tracer.enter(statement, traceMessage);
			if (ensureMetaEvaluation) {
				resultSet = executeQuery2(statement, parameters, maxLength);
				if (resultSet != null)
					return resultSet;
			}
			// pass query directly to the provider
			resultSet = chain.executeQuery(statement, parameters, maxLength);
			return ensureMetaEvaluation ? applyLimit(statement, resultSet) : resultSet;
		} catch (Exception e) {
			lastException = e;
			throw e;
		} finally {
			tracer.leave(lastException, resultSet);
		}
	} // executeWithOptionalMeta

	//  @params: 
	//   statement - statement for execute (new or sub-query in the join or search conditions)
	//	parameters - list of parameters with values (for sub-query - values binded on prev step)
	//	maxLength - passed on to the execution
	//	traceMessage - message for the tracer
	private IResultSet executeWithPostProcessing(IDataStatement statement
			, QueryParameterCollection parameters
			, int maxLength
			, String traceMessage) throws Exception {
		// Only SELECTs are accepted; a stored parse failure from the parser is rethrown in
		// preference to a generic error.
		SqlParser parser = statement.getQuery().getQuery();
		if (parser.getSelect() == null)
			throw parser.failedParseException != null ? parser.failedParseException : new Exception("Wrong query object");
		// Later asterisk expansion works on this clone, so the statement's own parser keeps its
		// original form.
		parser = (SqlParser) parser.clone();

		final DataStatementStateStore stateStore = statement.getStateStore();
		// Nested statements created by prepareStatement default to false unless the state store
		// says otherwise, so post-processing normally runs only once, for the top-level statement.
		boolean legacyPostProcessingExecution = stateStore.containsKey(executedFromTopKey)
				? (boolean) stateStore.get(executedFromTopKey)
				: isNotChained(statement);
		final boolean disableJoins = connection.getBooleanOption(DbOptions.SourceResolvesAliases, false);
		boolean terminalAccess = hasTerminalAccess(getSession());
		// Aliases are rewritten only when joins are not disabled by SourceResolvesAliases, no
		// QueryRewritingAccess exists in the session chain, post-processing applies, and this is
		// the first ExecModel seen from the session.
		IResultSet resultSet = executeDecomposedQuery(statement, parameters, maxLength, traceMessage,
				!disableJoins && !terminalAccess && legacyPostProcessingExecution && isOutermostExecModel());
		if (terminalAccess)
			return resultSet;
		if (!legacyPostProcessingExecution)
			return resultSet; // ExecModel was preceded by the another execution model.
		// A non-union SELECT without a table, such as one with no FROM clause, gets no
		// post-processing.
		if (parser.getStatement().getTable() == null
				&& !(parser.getSelect() instanceof SqlSelectUnionStatement))
			return resultSet;

		// ensure if freeformatter should be applied on top of decomposed query
		if (!options.isPostProcessingEnabled())
			return resultSet;

		SqlStatement statementSample = parser.getSelect();
		boolean noNeedDoubleFreeFormatter = disableJoins;
		if (statementSample != null) {
			// For a union, a synthetic SELECT is built from the result metadata: one column per
			// result column, qualified by its table alias when present, over the original table or
			// a DUMMY table.
			if (statementSample instanceof SqlSelectUnionStatement) {
				noNeedDoubleFreeFormatter = true;
				SqlCollection metaColumns = new SqlCollection<>();
				ColumnInfo[] metadata = resultSet.getMetadata();
				for (ColumnInfo info : metadata) {
					final SqlColumn column;
					if (StringUtil.isNullOrEmpty(info.getTableAlias()))
						column = new SqlGeneralColumn(info.getColumnName(), info.getColumnAlias());
					else
						column = new SqlGeneralColumn(SqlTable.createBuilder(info.getCatalogName(), info.getSchemaName(), info.getTableAlias()).build(),
								info.getColumnName(), info.getColumnAlias());
					column.setMetadata(new SqlColumnMeta(info));
					metaColumns.add(column);
				} // end for in metadata

				statementSample = new SqlSelectStatement(null);
				((SqlSelectStatement) statementSample).setColumns(metaColumns);
				SqlTable originTable = parser.getSelect().getTable();
				((SqlSelectStatement) statementSample).setTable((originTable == null)
						? SqlTable.createBuilder("DUMMY").build()
						: (SqlTable) originTable.clone());
			} else {
				// For a plain SELECT, an asterisk is expanded using the result metadata so the
				// final projection lists real columns.
				if (statementSample.isAsteriskQuery()) {
					// embedded select * -> expand asterisk column (if exists) with metadata
					parser = AsteriskExpander.expand(parser, resultSet);
				}

				// receive statement with expanded asterisk column, if any
				statementSample = parser.getStatement();
			}

			// The factory wraps the decomposed result using the statement sample; the flag is true
			// for unions or when SourceResolvesAliases is set.
			EmptyResultFactory resultFactory = new EmptyResultFactory(connection, resultSet);
			ExpressionConverter convertor = new ExpressionConverter();
			return resultFactory.create(convertor, statementSample, noNeedDoubleFreeFormatter).getResultSet();
		} // end if outside asterisk expand

		return resultSet;
	} // executeWithPostProcessing (private)

	private IResultSet executeDecomposedQuery(IDataStatement statement
			, QueryParameterCollection parameters
			, int maxLength
			, String traceMessage
			, boolean executeOutermostLevel) throws Exception {
		IResultSet resultSet = null;
		Exception lastException = null;
		QueryTracer tracer = tracerFor(statement);
		try {
			tracer.enter(statement, traceMessage);
			// remove aliases from the original query if needed
			if (executeOutermostLevel
					&& !(statement.getQuery().getQuery().getSelect() instanceof SqlSelectUnionStatement))
				rewriteAliases(statement, tracer);
			SqlParser parser = statement.getQuery().getQuery();
			SqlQueryStatement query = parser.getSelect();

			// Clears any earlier cancellation so it cannot stop this run.
			getCancelState().reset();
			QueryPushdownAnalyzer pushdown = new QueryPushdownAnalyzer(query, getConnectionContext(), options, tracer);
			IQueryEvaluationResult pageEvaluation;
			DataStore currentStatement;
			// An already open DataStore, or a chain without a next access point, skips evaluation
			// and goes straight to local execution.
			if ((statement instanceof DataStore && ((DataStore) statement).isOpen())
					|| !chain.hasNextAccess()) {
				currentStatement = (statement instanceof DataStore)
						? (DataStore) statement
						: prepareStatement(statement, parser, parameters, null);
			} else {
				pageEvaluation = executeStatement(statement);
				boolean isWhole = true;
				final ResultInfo resultInfo = pageEvaluation.getResultInfo();
				switch (resultInfo) {
					case Complete:
						// When the source can run the whole query, a consumer alias reuses a
						// result already produced for the same table; otherwise the query is run
						// and, if shared, offered to later consumers. share returning null falls
						// back to the plain result.
						final SharedResult shared = findSharedResult(statement, tracer);
						if (shared != null && shared.isConsumer()) {
							return shared.getSharedResult();
						}
						resultSet = executeWithOptionalMeta(statement,
								parameters,
								maxLength,
								"ExecModel is bypassed because the source is able to process the query entirely.",
								true);
						if (shared != null) {
							final ResultSetWriter shareResult = shared.share(resultSet);
							return shareResult != null ? shareResult : resultSet;
						}
						return resultSet;
					case Partial:
						// Partial marks the plan as not whole; any other result, such as None,
						// keeps isWhole true and still goes through local decomposition.
						isWhole = false;
						break;
					default:
				}
				pushdown.applyResult(pageEvaluation, isWhole);
				tracer
						.logEvaluation(pageEvaluation, pushdown.getMinRank());
				currentStatement = (statement instanceof DataStore)
						? (DataStore) statement
						: prepareStatement(statement, parser, parameters, null);
				// The analyzer may produce the complete result itself; only a null result leads to
				// full decomposed execution below.
				resultSet = pushdown.fetchResult(currentStatement, maxLength, this, connection);
				// a null result means the query is decomposed and executed below
				if (resultSet != null)
					return resultSet;
			}
			resultSet = executeWithTracing(currentStatement, maxLength, pushdown,
					"Decompose and execute evaluated query");
		} catch (Exception e) {
			lastException = e;
			throw e;
		} finally {
			tracer.leave(lastException, resultSet);
		}

		return resultSet;
	} // executeDecomposedQuery (private)

	/**
	 * Works on a clone and only replaces the query's parser when alias removal changed something,
	 * so an unchanged query keeps its original parser.
	 */
	private void rewriteAliases(IDataStatement statement, QueryTracer tracer) throws Exception {
		SQLQuery query = statement.getQuery();
		SqlParser parser = (SqlParser) query.getQuery().clone();
		AliasRemover aliasRemover = new AliasRemover(parser, false);
		if (aliasRemover.modify(parser)) {
			tracer.log("Aliases were removed from the original query.", LogLevel.COMMENTS);
			// Normalize parser. This action will
			// give unique alias to the same tables in the joins with different conditions.
			NormalizationOptionBuilder builder = new NormalizationOptionBuilder();
			builder.config(NormalizationOptions.FixUniqueAlias, true);
			// Only the FixUniqueAlias option is enabled for this normalization.
			parser.normalize(builder.build(), connection);
			tracer.log("FixUniqueAlias normalization was applied to the query.", LogLevel.COMMENTS);

			// Set the parser as new expression.
			query.setQuery(parser);
		}
	} // rewriteAliases (private)

	@Override
	public IResultSet executeQuery(IDataStatement statement
			, QueryParameterCollection parameters
			, int maxLength) throws Exception {
		// A statement that is not a DataStore marks the top-level call; only then is the thread
		// name stored for tracing and the tracer's begin called.
		boolean ownerInstance = isNotChained(statement);
		if (ownerInstance) {
			statement
					.getStateStore()
					.put(tracerIdKey, currentThreadName());
		}
		QueryTracer tracer = tracerFor(statement);
		if (ownerInstance) {
			tracer.begin();
		}

		SQLQuery  query = statement.getQuery();
		boolean passThrough;
		// The pass-through flag comes from the connection itself when it is JdbcConnection,
		// otherwise from the QueryPassthrough property, defaulting to false.
		if (connection instanceof JdbcConnection) {
			passThrough = ((JdbcConnection) connection).isLoggingEnabled();
		} else {
			passThrough = StringUtil.toBoolean(connection.getConnectionProperty("QueryPassthrough"), false);
		}
		// The connection-level flag or the statement's own flag sends the query to the chain
		// without decomposition or LIMIT handling.
		if (passThrough
				|| statement.getQueryPassThrough()) // pass-through command is kept without optimization
			return executeWithOptionalMeta(statement,
					parameters,
					maxLength,
					"Pass through statement. Bypassing ExecModel.", false);

		IResultSet resultSet = null;
		Exception lastException = null;
		SqlParser parser = query.getQuery();

		// Only SELECTs that cannot be handed to an ExtendedDataAccess next link, or that are
		// unions, are executed here; everything else goes to the UPDATE or pass-down paths below.
		if (SelectQueryCheck.isSelect(query) && !isChainable(parser.getStatement())) {
			try {
				if (ownerInstance) {
					tracer.enterExecModel(statement
							, "Entering ExecModel (" + describeInstance(instanceId) + "). New Query."
							, true
							, instanceId);
					tracer.log("ExecModel is going to execute new query", LogLevel.COMMENTS);
				} else {
					tracer.enterExecModel(statement
							, "Entering ExecModel ("
									+ describeInstance(instanceId) + ")."
							, false
							, instanceId);
				}

				// Parameter values are resolved into the parser unless a QueryRewritingAccess is
				// in the chain or the fetch requests metadata only.
				if (!hasTerminalAccess(getSession())
						&& !FetchPolicy.isMetadataOnly(maxLength)
						&& ParameterResolver.resolve(parser, parameters, connection.getTimeFormats())) {
					tracer.log("ExecModel resolved query parameters.", LogLevel.COMMENTS);
				}

				PushdownException requestError = null;
				// Runs at most twice: attempt 1 runs the query as is, and a PushdownException
				// makes attempt 0 change the parser according to the request first. A second
				// PushdownException ends the loop and reaches the error after it.
				for (int attempt = 1; attempt >= 0; --attempt) { // second run in case of wrong request only
					try {
						String userComment = null;
						// modify request to the previous data access point
						if (requestError != null) {
							SqlParser currentParser = statement.getQuery().getQuery();
							SqlModifier modifier = null;
							// Only these three request types have a modifier; any other type
							// leaves modifier null and raises the modification error.
							switch (requestError.getRequestType()) {
								case JOIN_INVERSION:
									userComment = "Re-execution with inverted join";
									modifier = new JoinInversion(currentParser.getStatement(), requestError, tracer);
									break;

								case JOIN_SUBQUERY_FILTER_EXECUTION:
									userComment = "Re-execution with sub-query node converted to expression list";
									InSelectCondition condition = (InSelectCondition) requestError.getRequestData();
									SqlConditionInSelect subquery = condition.getSubquery();
									SqlCriteria inFilterCriteria = buildInFilterCriteria(statement,
											subquery, parameters, condition.getOperand());
									modifier = new SubqueryListModifier(subquery, inFilterCriteria);
									break;

								case MERGE_JOIN_IMPOSSIBLE:
									modifier = new MergeJoinDisabler();
									// Merge-join disabling is also recorded as a context variable
									// on the statement; no user comment is set, so the default
									// text is used.
									statement.setContextVariable("disable_merge_join", "Yes");
									break;
							}

							// modifier is null when execution model can't process new SQL query
							if (modifier == null || !modifier.modify(currentParser))
								throw DriverErrors.toDriverException(new ErrorRecord("Internal query modification error."));
						}

						if (userComment == null)
							userComment = "Executing input query";

						resultSet = executeWithPostProcessing(statement, parameters, maxLength, userComment);
						return resultSet;
					} catch (PushdownException e) {
						requestError = e;
					} // end of try-catch
				} // end of for
				throw DriverErrors.toDriverException(new ErrorRecord("Internal query modification error."));
			} catch (Exception e) {
				lastException = e;
				throw e;
			} finally {
				tracer.leave(lastException, resultSet);
			}
		} // if-else Instruction

		// Statements not executed above reach here; the chain may refuse them outright before any
		// UPDATE rewrite is tried.
		if (chain.rejectsUnsupportedQueries())
			throw DriverErrors.toDriverException(new ErrorRecord(393220
					, "Provider doesn't support query: " + parser.getOriginal()));
		// Evaluates the statement again; only UPDATEs the source can run partly take the rewrite
		// path.
		boolean needRewrite = needsUpdateRewrite(statement);

		if (needRewrite) { // pre execute subqueries
			try {
				SqlUpdateStatement updaterSource = parser.getUpdate();
				tracer.enterUpdate(updaterSource, "Joined UPDATE or UPDATE with SELECT queries in the SET is being executed.");
				resultSet = executeUpdateWithSubqueries(statement, updaterSource, parameters, maxLength);
			} catch (Exception e) {
				lastException = e;
				throw e;
			} finally {
				tracer.leave(lastException, resultSet);
			}
			return resultSet;
		}

		return executeWithOptionalMeta(statement,
				parameters,
				maxLength,
				"Query is not executed by ExecModel; pushing it down.", false);
	} // executeQuery

	/**
	 * Wraps the result so it stops after LIMIT rows, for example LIMIT 10 stops after 10 rows. A
	 * paged result keeps its paging interface through PageResultWrapper.
	 */
	private IResultSet applyLimit(IDataStatement origin
			, IResultSet result) {
		SqlQueryStatement query = origin.getQuery()
				.getQuery()
				.getSelect();
		if (query == null)
			return result;
		int limit = query.getLimit();
		// obtain LIMIT; 
		// case of negative number indicates absence of LIMIT in the query
		if (limit < 0)
			return result;
		return (result instanceof IPageResult)
				? new PageResultWrapper((IPageResult) result, limit)
				: new PagedResultSet(result, limit);
	} // applyLimit (private)

	/*
	 *	Checks if query contains joined or statement updater (SET columnname=(select * from table)).
	 *	If so, UPDATE query should be re-written to the UPDATEs with constants from the subqueries.
	 */
	private boolean needsUpdateRewrite(IDataStatement sourceStatement) throws Exception {
		if (!(sourceStatement.getQuery().getQuery().getStatement() instanceof SqlUpdateStatement)) {
			return false;
		}
		// A rewrite is needed only for UPDATEs whose evaluation is neither Complete nor None, that
		// is, Partial or any other result.
		IQueryEvaluationResult pageEvaluation = executeStatement(sourceStatement);
		ResultInfo resultInfo = pageEvaluation.getResultInfo();
		switch (resultInfo) {
			case Complete:
				return false;
			case None:
				return false;
			default:
				return true;
		}
	} // needsUpdateRewrite (private)

	private boolean isChainable(SqlStatement statement) {
		// union statements are not passed to the next access point
		return (chain.getNextAccess() instanceof ExtendedDataAccess)
				&& !(statement instanceof SqlSelectUnionStatement);
	} // isChainable

	/**
	 * Registers the built-in functions: the aggregate and window functions the engine evaluates.
	 */
	private void registerFunctions() {
		// Without a connection context no functions are registered.
		if (connection == null)
			return;
		connection.registerFunction(new EngineAggregateFunction(FunctionNames.COUNT, java.sql.Types.INTEGER));
		connection.registerFunction(new CountBigFunction(false));
		connection.registerFunction(new EngineAggregateFunction(FunctionNames.SUM, -99));
		connection.registerFunction(new AvgAggregateFunction(false));
		connection.registerFunction(new MinFunction(false));
		connection.registerFunction(new EngineAggregateFunction(FunctionNames.MAX, -99));
		connection.registerFunction(new EngineAggregateFunction(FunctionNames.VAR, java.sql.Types.DOUBLE));
		connection.registerFunction(new EngineAggregateFunction(FunctionNames.VARP, java.sql.Types.DOUBLE));
		connection.registerFunction(new EngineAggregateFunction(FunctionNames.STDEV, java.sql.Types.DOUBLE));
		connection.registerFunction(new EngineAggregateFunction(FunctionNames.STDEVP, java.sql.Types.DOUBLE));
		connection.registerFunction(new EngineAggregateFunction(FunctionNames.MEDIAN, -99));
		connection.registerFunction(new EngineAggregateFunction(FunctionNames.GROUP_CONCAT, java.sql.Types.VARCHAR));
		connection.registerFunction(new EngineAggregateFunction(FunctionNames.ROW_NUMBER, java.sql.Types.BIGINT));
		connection.registerFunction(new EngineAggregateFunction(FunctionNames.RANK, java.sql.Types.BIGINT));
		connection.registerFunction(new EngineAggregateFunction(FunctionNames.DENSE_RANK, java.sql.Types.BIGINT));
		connection.registerFunction(new EngineAggregateFunction(FunctionNames.NTILE, java.sql.Types.BIGINT));
		connection.registerFunction(new EngineAggregateFunction(FunctionNames.LAG, -99));
		connection.registerFunction(new EngineAggregateFunction(FunctionNames.LEAD, -99));
	} // registerFunctions (private)

	/**
	 * Execute subquery for the inner IN ( SELECT ...)
	 * and return criteria in form left.column IN (<sub-query results>)
	 *
	 * @param source input statement with parser for the subquery
	 */
	private SqlCriteria buildInFilterCriteria(IDataStatement source
			, SqlConditionInSelect inSelect
			, QueryParameterCollection parameters
			, LocaleTypeConverter source2CdConverter) throws Exception {
		SqlParser criteria = new SqlParser(inSelect.getRightQuery());
		// The subquery runs as a sub-statement of the source, so it shares the source's tracer and
		// state.
		IDataStatement preparedStatement = prepareStatement(source, criteria, parameters, null);
		List<SqlExpression> filter = new ArrayList<>();
		IResultSet resultSet = null;
		try {
			// Each value is converted to text by the converter and added as a STRING literal, so
			// the IN list compares string values; an empty result gives an empty list.
			resultSet = executeWithPostProcessing(preparedStatement, parameters, 0, "Executing sub-query IN (SELECT ...) filter");

			while (resultSet.next()) {
				String val = source2CdConverter.convertToString(resultSet.getValue(0));
				filter.add(new SqlValueExpression(new SqlValue(SqlValueType.STRING, val)));
			} // end while loop over resultSet
		} finally {
			// The check is needed because execution can throw before resultSet is assigned.
			if (resultSet != null)
				resultSet.close();
		}

		SqlExpressionList list = new SqlExpressionList(filter.toArray(new SqlExpression[filter.size()]));
		return new SqlCriteria(inSelect.getLeft(), ComparisonType.IN, list);
	} // buildInFilterCriteria (private)

	@Override
	public IDataStatement createStatement(SQLQuery query) throws Exception {
		// The chain may create the statement itself; without a next access point, or when the
		// chain returns null, a plain StatementWrapper over the connection context is used.
		IDataStatement result = chain.hasNextAccess()
				? chain.createStatement(query)
				: null;
		if (result != null) {
			return result;
		}
		return new StatementWrapper(getConnectionContext(), query);
	}

	@Override
	public PreparedResult prepareQuery(IDataStatement statement) throws Exception {
		// Returns null when there is no next access point to prepare the query.
		return chain.hasNextAccess()
				? chain.prepareQuery(statement)
				: null;
	}

	@Override
	public CatalogInfo[] getCatalogs() throws Exception {
		// Goes straight to the chain without the next-access check the do* methods make.
		return listCatalogs();
	}

	@Override
	public SchemaInfo[] getSchemas(String catalog) throws Exception {
		return listSchemas(catalog);
	}

	@Override
	public void testConnection() throws Exception {
		pingConnection();
	}

	@Override
	public boolean getAutoCommit() throws Exception {
		return doGetAutoCommit();
	}

	@Override
	public void setAutoCommit(boolean on) throws Exception {
		doSetAutoCommit(on);
	}

	@Override
	public void beginTransaction() throws Exception {
		doBegin();
	}

	@Override
	public void commitTransaction() throws Exception {
		doCommit();
	}

	@Override
	public void rollbackTransaction() throws Exception {
		doRollback();
	}

	@Override
	public int getIsolationLevel() throws Exception {
		return doGetIsolationLevel();
	}

	@Override
	public void setIsolationLevel(int level) throws Exception {
		doSetIsolationLevel(level);
	}

	//////////////////////////////////////////////////////////////////////////
	//////
	//////	IDataAccess interface
	//////
	//////////////////////////////////////////////////////////////////////////
	@Override
	public void reset() throws Exception {
	}

	@Override
	public TableInfo[] getTables(String catalog, String schema, String table, String[] types) throws Exception {
		return doGetTables(catalog, schema, table, types);
	} // getTables

	@Override
	public ColumnInfo[] getColumns(String catalog, String schema, String table, String column) throws Exception {
		// The dummy table is answered locally without the chain.
		if (LocalDummyTable.isDummyTable(table)) {
			return LocalDummyTable
					.getCatalogResult()
					.getMetadata();
		}
		return doGetColumns(catalog, schema, table, column);
	}

	@Override
	public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
		return doGetPrimaryKeys(catalog, schema, table);
	} // getPrimaryKeys

	@Override
	public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int direction) throws Exception {
		return doGetForeignKeys(catalog, schema, table, direction);
	} // getForeignKeys

	@Override
	public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
		return doGetIndexes(catalog, schema, table);
	}

	@Override
	public SpInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception {
		return doGetProcedures(catalog, schema, procedure);
	}

	@Override
	public SpParameterInfo[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception {
		return doGetProcedureParameters(catalog, schema, procedure);
	}

	@Override
	public SpInfo[] getFunctions(String catalog, String schema, String function) throws Exception {
		return doGetFunctions(catalog, schema, function);
	}

	@Override
	public SpParameterInfo[] getFunctionParameters(String catalog, String schema, String function) throws Exception {
		return doGetFunctionParameters(catalog, schema, function);
	}

	@Override
	public void cancelQuery(IDataStatement sourceStatement) throws Exception {
		// if (next access point exists AND it supports cancellation) => redirect to next Access point.
		if (chain.hasNextAccess() && options.supportsCancellation()) {
			chain.cancelQuery(sourceStatement);
		} else {
			// The local flag is read by the operators that share cancelState, so a running
			// decomposed query sees the cancellation.
			getCancelState().cancel();
		}
	} // cancelQuery

	protected CancellationFlag getCancelState() {
		return cancelState;
	}

	protected boolean doGetAutoCommit() throws Exception {
		// Each do* method requires a next access point; subclasses built with the protected
		// constructor must override it or the call fails.
		Check.require(chain.hasNextAccess(), "You should override the method: onGetAutoCommit");
		return chain.getAutoCommit();
	} // doGetAutoCommit

	protected void doSetAutoCommit(boolean on) throws Exception {
		Check.require(chain.hasNextAccess(), "You should override the method: onSetAutoCommit");
		chain.setAutoCommit(on);
	} // doSetAutoCommit protected

	protected void doBegin() throws Exception {
		Check.require(chain.hasNextAccess(), "You should override the method: onBeginTransaction");
		chain.beginTransaction();
	} // doBegin protected

	protected void doCommit() throws Exception {
		Check.require(chain.hasNextAccess(), "You should override the method: onCommitTransaction");
		chain.commitTransaction();
	} // doCommit protected

	protected void doRollback() throws Exception {
		Check.require(chain.hasNextAccess(), "You should override the method: onRollbackTransaction");
		chain.rollbackTransaction();
	} // doRollback protected

	protected int doGetIsolationLevel() throws Exception {
		Check.require(chain.hasNextAccess(), "You should override the method: onGetIsolationLevel");
		return chain.getIsolationLevel();
	} // doGetIsolationLevel protected

	protected void doSetIsolationLevel(int level) throws Exception {
		Check.require(chain.hasNextAccess(), "You should override the method: onSetIsolationLevel");
		chain.setIsolationLevel(level);
	} // doSetIsolationLevel protected

	protected TableInfo[] doGetTables(String catalog, String schema, String table, String[] types) throws Exception {
		Check.require(chain.hasNextAccess(), "You should override the method: onGetTables");
		return chain.getTables(catalog, schema, table, types);
	} // doGetTables

	protected ColumnInfo[] doGetColumns(String catalog, String schema, String table, String column) throws Exception {
		Check.require(chain.hasNextAccess(), "You should override the method: onGetColumns");
		return chain.getColumns(catalog, schema, table, column);
	} // doGetColumns protected

	protected PrimaryKeyInfo[] doGetPrimaryKeys(String catalog, String schema, String table) throws Exception {
		Check.require(chain.hasNextAccess(), "You should override the method: getPrimaryKeys");
		return chain.getPrimaryKeys(catalog, schema, table);
	} // doGetPrimaryKeys protected

	protected ForeignKeyInfo[] doGetForeignKeys(String catalog, String schema, String table, int direction) throws Exception {
		Check.require(chain.hasNextAccess(), "You should override the method: getForeignKeys");
		return chain.getForeignKeys(catalog, schema, table, direction);
	} // doGetForeignKeys protected

	protected IndexInfo[] doGetIndexes(String catalog, String schema, String table) throws Exception {
		Check.require(chain.hasNextAccess(), "You should override the method: onGetIndexes");
		return chain.getIndexes(catalog, schema, table);
	} // doGetIndexes protected

	protected SpInfo[] doGetProcedures(String catalog, String schema, String function) throws Exception {
		Check.require(chain.hasNextAccess(), "You should override the method: onGetProcedures");
		return chain.getProcedures(catalog, schema, function);
	} // doGetProcedures protected

	protected SpParameterInfo[] doGetProcedureParameters(String catalog, String schema, String function) throws Exception {
		Check.require(chain.hasNextAccess(), "You should override the method: onGetProcedureParameters");
		return chain.getProcedureParameters(catalog, schema, function);
	} // doGetProcedureParameters protected

	protected SpInfo[] doGetFunctions(String catalog, String schema, String function) throws Exception {
		Check.require(chain.hasNextAccess(), "You should override the method: onGetFunctions");
		return chain.getFunctions(catalog, schema, function);
	} // doGetFunctions protected

	protected SpParameterInfo[] doGetFunctionParameters(String catalog, String schema, String function) throws Exception {
		Check.require(chain.hasNextAccess(), "You should override the method: onGetFunctionParameters");
		return chain.getFunctionParameters(catalog, schema, function);
	} // doGetFunctionParameters protected

	//////////////////////////////////////////////////////////////////////////
	//////
	//////	Chain delegation helpers
	//////
	//////////////////////////////////////////////////////////////////////////
	public CatalogInfo[] listCatalogs() throws Exception {
		return chain.getCatalogs();
	} // listCatalogs

	public SchemaInfo[] listSchemas(String catalog) throws Exception {
		return chain.getSchemas(catalog);
	} // listSchemas

	public void pingConnection() throws Exception {
		chain.testConnection();
	} // pingConnection

	/**
	 * Follows getNext from the given access point and returns true at the first
	 * QueryRewritingAccess; reaching a null next returns false.
	 */
	public static boolean hasTerminalAccess(IDataAccess access) throws Exception {
		IDataAccess testAccess = access;
		while (testAccess != null) {
			if (testAccess instanceof QueryRewritingAccess) {
				return true;
			}
			testAccess = testAccess.getNext();
		}
		return false;
	} // hasTerminalAccess

	/**
	 * Walks the chain from the session and decides at the first ExecModel found, which is true
	 * only if it is this instance; a chain with no ExecModel returns true.
	 */
	private boolean isOutermostExecModel() throws Exception {
		IDataAccess testAccess = getSession();
		while (testAccess != null) {
			if (testAccess instanceof ExecModel) {
				return testAccess == this;
			}
			testAccess = testAccess.getNext();
		}
		return true;
	} // isOutermostExecModel

} // class ExecModel
