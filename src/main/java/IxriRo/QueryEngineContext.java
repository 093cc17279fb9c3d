/*
 * Holds the per-statement state that expression evaluation reads through EvaluatorContext. The
 * constructor captures the statement's parameters, table, transaction binding, connection options
 * and value converters; converter copies and table stats are built on first request. Named
 * subquery trackers, keyed by lowercased name, step through IN-subquery filters: callers register
 * with addSubQuery, step with tryAdvanceSubQuery, query hasPendingSubQuery and close with
 * releaseSubQuery. markTime and recordElapsed keep a smoothed elapsed time per unit, which
 * computeThreads passes to a hill-climbing tuner when auto threading is on.
 */
package IxriRo;

import cdata.sql.DbOptions;
import cdata.sql.ErrorRecord;
import cdata.sql.ErrorSource;
import cdata.sql.ILogger;
import cdata.sql.IValueConverter;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

public class QueryEngineContext implements EvaluatorContext
{
	public static void logWithLevel(int level, String message, ILogger logger)
	{
		logger.log(level, LogCategory.exec.withCode("EM"), message);
	}

	public static void log(String message, ILogger logger)
	{
		logWithLevel(6, message, logger);
	}

	/**
	 * Returned by reference, so values callers put here last as long as this context.
	 */
	private final Hashtable<String, Object> attributes = new Hashtable<String, Object>();

	private final DataStore statement;
	private final QueryParameterCollection parameters;
	private final QueryPushdownAnalyzer session;		
	private final int rowLimit;
	private final SubQueryBinding tableInfo;

	private final SqlTable table;
	private final boolean useRsbTime;
	private boolean inSubQuery;
	private boolean dateComparison;
	private TableStats tableStats;

	private final RangeColumn.RangeOptions rangeOptions;
	private final ConnectionBase connection;
	private final IValueConverter typeMapperValues;
	private final IValueConverter typeConverterValues;
	private final boolean caseSensitive;

	/**
	 * Created on first addSubQuery; while it is null, every lookup method returns early.
	 */
	private Hashtable<String, SubQueryTracker> subQueries;

	private LocaleTypeConverter typeMapperCopy;
	private LocaleTypeConverter typeConverterCopy;

	/**
	 * Stays null until the first auto-threaded computeThreads call sets its bounds.
	 */
	private HillClimbingTuner threadTuner;
	/**
	 * Zero means no mark has been taken yet.
	 */
	private long lastTickMillis;
	/**
	 * Negative means no sample has been recorded yet.
	 */
	private double averageElapsed = -1;


    public QueryEngineContext(DataStore statement, int rowLimit, QueryPushdownAnalyzer session)
	{
		this.statement = statement;
		this.session = session;
		this.parameters = statement.getQueryParameters();
		this.rowLimit = rowLimit;
		this.tableInfo = statement.getTransaction();
		this.table = statement.getTable();

		rangeOptions = new RangeColumn.RangeOptions(this);

		// The statement's connection must be a ConnectionBase, or this cast throws.
		connection = (ConnectionBase)statement.getConnection();
		useRsbTime = connection.getBooleanOption(DbOptions.UseRSBTime, false);
		// Only a QueryEngineMode of CaseSensitive, in any letter case, turns case sensitivity on.
		caseSensitive = StringUtil.equalsIgnoreCase(connection.getConnectionProperty("QueryEngineMode"), "CaseSensitive");

		typeMapperValues = new NumberValueConverter(connection.getTypeMapper());
		typeConverterValues = new NumberValueConverter(connection.getTypeConverter());
	}

	/**
	 * Returns the milliseconds since the previous call, or 1000 on the first call; the finally
	 * block moves the mark forward on both paths.
	 */
	private long takeElapsedMillis()
	{
		long now = System.currentTimeMillis();

		try
		{
			if (lastTickMillis == 0)
			{
				return 1000;
			}

			return now - lastTickMillis;
		}
		finally
		{
			lastTickMillis = now;
		}
	}

	/**
	 * A count of zero or less falls back to def; with shift set, a count equal to def gets a
	 * random 1 to processors added, so with 8 processors a def of 4 becomes 5 to 12; the result is
	 * at least 1.
	 */
	private int adjustCount(int count, int def, boolean shift)
	{
		if (count <= 0)
		{
			count = def;
		}

		if (count == def && shift)
		{
			int processors = Runtime.getRuntime().availableProcessors();
			Random random = new Random(System.currentTimeMillis());
			count += random.nextInt(processors) + 1;
		}

		return Math.max(count, 1);
	}

	@Override
	public ConnectionBase getConnection()
	{
		return connection;
	}

	@Override
	public cdata.sql.IDataConnection getEnvironment()
	{
		return connection;
	}

	@Override
	public int getFetchMode()
	{
		return rowLimit;
	}

	@Override
	public boolean isDateComparison()
	{
		return dateComparison;
	}

	@Override
	public void setDateComparison(boolean dateComparison)
	{
		this.dateComparison = dateComparison;
	}
	
	/**
	 * Each flag gets one copy per context, made on first request, so repeated calls return the
	 * same instance.
	 */
	@Override
	public LocaleTypeConverter getCache(boolean useTypeMapper)
	{
		if (useTypeMapper)
		{
			if (typeMapperCopy == null)
			{
				typeMapperCopy = connection.getTypeMapper().copy();
			}

			return typeMapperCopy;
		}

		if (typeConverterCopy == null)
		{
			typeConverterCopy = connection.getTypeConverter().copy();
		}

		return typeConverterCopy;
	}

	@Override
	public IValueConverter getConverter(boolean useTypeMapper)
	{
		return useTypeMapper ? typeMapperValues : typeConverterValues;
	}
	
	@Override
	public boolean isUseRsbTime()
	{
		return useRsbTime;
	}

	@Override
	public boolean isInSubQuery()
	{
		return inSubQuery;
	}

	@Override
	public void setInSubQuery(boolean flag)
	{
		inSubQuery = flag;
	}

	@Override
	public Hashtable<String, Object> getAttributes()
	{
		return attributes;
	}

	@Override
	public void addSubQuery(String name, SqlSubQueryExpression expr, InSubQueryFilter filter)
	{
        if (subQueries == null) subQueries = new Hashtable<String, SubQueryTracker>();
		// Lowercasing makes names case-insensitive, and null shares the empty-name tracker; the
		// other subquery methods normalize the same way.
		name = name == null ? "" : name.toLowerCase();
        SubQueryTracker tracker;
		
		if (subQueries.containsKey(name))
		{
			tracker = subQueries.get(name);
		}
		else
		{
			tracker = new SubQueryTracker();
			subQueries.put(name, tracker);
		}

		tracker.add(expr, filter);
	}

	@Override
	public boolean tryAdvanceSubQuery(String name) throws Exception
	{
		if (subQueries == null)
        {
            return false;
        }
		
		name = (name == null ? "" : name.toLowerCase());

		if (!subQueries.containsKey(name))
		{
			return false;
		}

		SubQueryTracker item = subQueries.get(name);

		if (item != null)			
        {
			// Advancing starts from the first registered filter.
			if (item.tryAdvanceFrom(0))
            {
				return true;
            }

			// When no filter can advance, all of the tracker's pages are closed, but the tracker
			// stays registered.
			item.release();
		}

		return false;
	}

	@Override
	public boolean hasPendingSubQuery(String name)
	{
		if (subQueries == null)
        {
            return false;
        }

		name = name == null ? "" : name.toLowerCase();
		return subQueries.containsKey(name) && subQueries.get(name).hasPending();
	}

	@Override
	public void releaseSubQuery(String name) throws Exception
	{
		if (subQueries == null)
        {
            return;
        }

		name = name == null ? "" : name.toLowerCase();

		if (!subQueries.containsKey(name))
		{
			return;
		}

		SubQueryTracker item = subQueries.get(name);			

		// The tracker remains in the table, so its expressions stay registered for later calls.
		item.release();
	}

	@Override
    public RangeColumn.RangeOptions getRangeOptions()
	{
		return rangeOptions;
	}

	@Override
	public boolean isCaseInsensitive()
	{
		return !caseSensitive;
	}

	@Override
	public QueryPushdownAnalyzer getSession()
	{
        return session;
	}

	@Override
    public QueryParameterCollection getParameters()
	{
		return parameters;
	}

	@Override
    public int getRowLimit()
	{
		// For a single-row fetch, the limit becomes 0 when the query has criteria, a join,
		// DISTINCT, GROUP BY, ORDER BY or a formula column with a reserved name; every other case
		// returns rowLimit unchanged.
		if (rowLimit != 0 && !FetchPolicy.isSchemaOnly(rowLimit))
        {
			if (FetchPolicy.isSingleRow(rowLimit))
			{
				SqlQueryStatement select = statement.getQuery().getQuery().getSelect();

				if (select.getCriteria() != null || 
					select.isJoinQuery() || 
					select.isDistinct() || 
					select.getGroupBy().size() > 0 || 
					select.getOrderBy().size() > 0)
                {
					return 0;
                }

				for (SqlColumn c: select.getColumns())
				{
					if (c instanceof SqlFormulaColumn)
					{
						if (SelectResolver.isReservedName(c.getColumnName()))
                        {
                            return 0;
                        }
					}
				}
			}
			return rowLimit;
		}

		return rowLimit;
	}

	@Override
	public SubQueryBinding getTableInfo()
	{
		return tableInfo;
	}

	@Override
	public SqlTable getTable()
	{
		return table;
	}

	@Override
    public PushdownPlannerContext getDbContext()
	{
		return session.getHelper();
	}

	@Override
	public ExecOptions getSessionOptions()
	{
		return session.getExecOptions();
	}

	/**
	 * The row bounds known for the query's tables: the TableRowBounds execution tips of its FROM and
	 * joined tables, collected on first use.
	 */
	@Override
	public TableStats getTableStats()
	{
		if (tableStats == null)
		{
			tableStats = new TableStats();
			// A missing query at either level leaves the stats empty, as does a null session.
			SqlQueryStatement select = statement.getQuery() == null || statement.getQuery().getQuery() == null ? null : statement.getQuery().getQuery().getSelect();
			if (select != null && session != null)
			{
				for (SqlTable from : select.getTables())
				{
					// Walks each FROM table and then its chain of joined tables.
					for (SqlTable t = from; t != null; t = t.getJoin() == null ? null : t.getJoin().getTable())
					{
						Object tip = session.getExecutionTip(t);
						if (tip instanceof TableRowBounds)
						{
							tableStats.add((TableRowBounds)tip);
						}
					}
				}
			}
		}
		return tableStats;
	}

	@Override
	public DataStore getStatement()
	{
		return statement;
	}

	@Override
	public QueryParameter findParameter(String name) throws Exception
	{
		QueryParameterCollection parameters = getParameters();

		// With no parameters, a schema-only fetch gets a placeholder parameter of type 12 with
		// value "0"; any other fetch mode throws.
		if (parameters == null || parameters.isEmpty())
		{
            if (!FetchPolicy.isSchemaOnly(rowLimit))
            {
                throw DriverErrors.toDriverException(new ErrorRecord(ErrorSource.STMT, "Parameters not assigned"));
            }

			return new QueryParameter(name, 12, "0");
		}
		
		// One leading '@' is always stripped, but '?' only when more follows, so a bare "?" is
		// kept; "@id" thus matches "?ID". An empty name makes charAt throw.
		if (name.charAt(0) == '@' || name.charAt(0) == '?' && name.length() > 1)
		{
			name = name.substring(1);
		}

		for ( QueryParameter item : parameters )
		{
			String elemName = item.getName();
	
			if (elemName.charAt(0) == '@' || elemName.charAt(0) == '?' && elemName.length() > 1)
			{
				elemName = elemName.substring(1);
			}

			if (StringUtil.equalsIgnoreCase(name, elemName))
			{
				return item;
            }
		}

		throw DriverErrors.toDriverException(new ErrorRecord(ErrorSource.STMT, "Parameter '" + name + "' not found"));
	}

	@Override
	public boolean isSameJoin(ColumnReference reference, ColumnReference otherReference)
	{
		// True only when both references have tables with the same alias ignoring case, neither is
		// an expression, and the session reports the two columns linked.
		return reference.getTable() != null && otherReference.getTable() != null &&
			StringUtil.equalsIgnoreCase(reference.getTable().getAlias(), otherReference.getTable().getAlias()) &&
			!reference.isExpression() && !otherReference.isExpression()  &&
			session.isAliasLinked(reference.getTable(), reference.getColumnName(), otherReference.getColumnName());
	}

	private int computeCount(double x, double y) throws Exception
	{
		// The tuner gets averageElapsed as the input and the current count as the value, and the
		// first output is rounded up.
		double[] yAxis = threadTuner.evaluate(x, new double[] { y });
		return (int)Math.ceil(yAxis[0]);
	}

	@Override
	public int computeThreads(int count) throws Exception
	{
		if (!getSessionOptions().isAutoThreading())
        {
			 return count;
        }
        if (threadTuner == null)
		{
			threadTuner = new HillClimbingTuner(1, 2);

			int start, end;

			// With 8 processors, a count of 4 gives bounds 4 to 8, and a count of 20 gives 20 to
			// 25.
			if (count >= Runtime.getRuntime().availableProcessors() * 2)
			{
				start = count;
				end = count + Math.max(1, count / 4);
			}
			else
			{
				start = count;
				end = count * 2;
			}

			double[][] range = new double[][] { { start, end } };
			threadTuner.setBounds(range);

			// The first call returns the count itself, raised to at least 1, without jitter.
			return adjustCount(start, count, false);
		}

		// averageElapsed is still -1 here if recordElapsed has not run since the tuner was
		// created.
		return adjustCount(computeCount(averageElapsed, count), count, true);
	}

	@Override
	public void markTime()
	{
		// Discards the elapsed value so that the next recordElapsed measures from this point.
		takeElapsedMillis();
	}

	@Override
	public void recordElapsed(int averageBy)	
	{
		// An averageBy of zero or less counts as 1. For example, 1000 ms over 4 units gives 250;
		// with a previous average of 100, the new one is 0.8*250 + 0.2*100 = 220.
		double elapsed = (double)takeElapsedMillis() / Math.max(1, averageBy);
		averageElapsed = averageElapsed < 0 ? elapsed : 0.8 * elapsed + 0.2 * averageElapsed;
	}

	/**
	 * A list keeps the insertion order, and the table maps each expression to its filter.
	 */
	class SubQueryTracker
	{
		private Hashtable<SqlSubQueryExpression, InSubQueryFilter> results = new Hashtable<SqlSubQueryExpression, InSubQueryFilter>();
        private List<SqlSubQueryExpression> expressions = new ArrayList<SqlSubQueryExpression>();

		private SubQueryTracker()
		{
		}

		public void add(SqlSubQueryExpression expr, InSubQueryFilter result)
		{
			// Re-adding an expression replaces its filter but keeps its place in the order.
			if (!results.containsKey(expr))
			{
				expressions.add(expr);
			}

			results.put(expr, result);
		}

		/**
		 * Works like counter digits: it first calls resetPage(false) on the filter at start; if
		 * that fails, it advances the later filters recursively, and on success it calls
		 * resetPage(true) on this filter. It returns false when no filter from start onward can
		 * move.
		 */
		public boolean tryAdvanceFrom(int start)
		{
			if (start >= expressions.size())
			{
				return false;
			}

			SqlSubQueryExpression expr = expressions.get(start);
			InSubQueryFilter result = results.get(expr);

			if (result.resetPage(false))
			{
				return true;
			}

			if (tryAdvanceFrom(start + 1))
			{
				result.resetPage(true);
				return true;
			}

			return false;
		}

		public boolean hasPending()
		{
			// True as soon as any registered filter reports a pending result.
			for (SqlSubQueryExpression expr: expressions)
			{
				if (results.get(expr).hasPendingResult())
				{
					return true;
                }
			}

			return false;
		}

		public void release() throws Exception
		{
			// closePage is called on every registered filter in insertion order.
			for (SqlSubQueryExpression expr: expressions)
			{
				results.get(expr).closePage();
			}
		}
	}

}
