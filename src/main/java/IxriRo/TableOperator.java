/*
 * Opens and reads the result set behind one table of an evaluation plan. openResult chooses a path
 * by table kind (pivot, nested join, table-valued function, sub-query or CTE, plain table), traces
 * it, and either runs a composed statement through openStatement or pushes the table through
 * openTable. openTable tries dummy tables, values lists, statement parameters, metadata-only
 * answers, vertical slices and shared results before executing on a data access. readRow yields
 * rows only after positionBeforeFirst or a successful nextPageRows has set positioned, and clears
 * that flag once rows run out.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.ErrorRecord;
import cdata.sql.IDataAccess;
import cdata.sql.INextPageWatcher;
import cdata.sql.IPageResult;
import cdata.sql.IResultSet;
import cdata.sql.ISqlCloneable;
import cdata.sql.InfoUtilities;
import cdata.sql.JoinType;
import cdata.sql.MetaInfo;
import cdata.sql.PIVOTType;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlWildcardColumn;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class TableOperator extends TableSource
{
	/**
	 * Runs pushed queries that are not re-entered, except for left-semi joins, which use the
	 * extended access's session instead.
	 */
	private ChainAccess chainAccess;
	private ExtendedDataAccess extendedAccess;
	/**
	 * Set by positionBeforeFirst and by a successful nextPageRows, and cleared when readRow runs
	 * out of rows; while false, readRow returns null without touching the result set.
	 */
	private boolean positioned = false;
	/**
	 * True only for LEFT_SEMI joins; it is passed to every buildTableParsers call and selects the
	 * session over chainAccess in openTable.
	 */
	private boolean leftSemi;
	private boolean useRsbTime; 

	TableOperator(ChainAccess chainAccess, ExtendedDataAccess da, SqlTable table, JoinType jt, CancellationFlag cancellationFlag, boolean isParent, EvaluatorContext opts)
	{
		super(table, jt, cancellationFlag, isParent, opts);
		this.chainAccess = chainAccess;
		this.extendedAccess = da;
		leftSemi = (jt == JoinType.LEFT_SEMI);
		// Defaults to false. Passed into every PlainEvaluatorValue that readRow builds.
		useRsbTime = this.extendedAccess.getConnectionContext().getBooleanOption(DbOptions.UseRSBTime, false);
	}

	/**
	 * eparam is not consulted; the metadata comes straight from the result set.
	 */
	protected ColumnInfo[] fetchMetadata(IResultSet res, PlanState eparam) throws Exception
	{
		return res.getMetadata();
	}

	protected void closeResult(IResultSet res) throws Exception
	{
		if (res != null)
			res.close();
	}

	/**
	 * behav 2 means schema only. The branches below only pick a statement and a trace message:
	 * sqlQueryStatement stays null for table-valued functions, pushed nested joins and pivots that
	 * pivotStatement cannot build, and those cases go to openTable.
	 */
	protected IResultSet openResult(PlanState eparam, SqlTable table, ColumnInfo[] mdc, EvaluatorRow prmst, int behav) throws Exception
	{
		QueryTracer qctx = ExecModel.tracerFor(eparam.getContext().getStatement());
		String message = "Composing individual query to push";
		boolean nestedJoin = false;
		IResultSet rs = null;
		SqlQueryStatement sqlQueryStatement = null;
		if (table.getPivot() != null)
		{
			// The first parser's select is the pivot source; its resolved column names, or null,
			// feed pivotStatement.
			SqlParser parser = eparam.buildTableParsers(leftSemi, false, table).getParsers()[0];
			SqlQueryStatement sqs = parser.getSelect();
			sqlQueryStatement = eparam.pivotStatement(sqs, table, resolvePivotColumns(sqs.getColumns(), table, eparam, mdc, prmst));
			if (sqlQueryStatement != null)
			{
				message = "*** Construct and execute internal " + (table.getPivot().getType() == PIVOTType.PIVOT ? "pivot" : "unpivot") + " query ***\n\t" + sqlQueryStatement;
			}
		}
		else if (table.getNestedJoin() != null)
		{
			String alias = table.getName();
			// A table name with this prefix marks a join pushed as a whole, so no statement is
			// built and openTable handles it.
			if (!StringUtil.isNullOrEmpty(alias) && alias.startsWith("mj1234567890"))
			{
				nestedJoin = true;
			}
			else
			{
				SqlParser parser = eparam.buildTableParsers(leftSemi, false, table).getParsers()[0];
				sqlQueryStatement = parser.getSelect();
			}
			message = nestedJoin? "*** Pushing join ***" : "*** Executing nested join ***"; 
		}
		else if (table.isFunctionValueTable())
		{
			message = "*** Executing TVF-query ***";
		}
		else
		{
			// A CTE statement is tested first because the sub-query message is only a fallback for
			// any other query type.
			sqlQueryStatement = table.getQuery();
			if (sqlQueryStatement != null)
			{
				if (sqlQueryStatement instanceof CteQueryStatement) 
				{
					boolean recursive = ((CteQueryStatement)sqlQueryStatement).isRecursive();
					String name = ((CteQueryStatement)sqlQueryStatement).getCteName();
					message = "*** Executing " + (recursive ? "recursive " : "union ") + "CTE query of name '" + name + "' ***\n\t" + sqlQueryStatement;
				}
				else 
					message = "*** Executing sub-query ***\n\t" + sqlQueryStatement;
				
				// behaviour 2 is schema only
				if (behav != 2)
				{
					// prepareTable has to run before canMerge is asked. A true answer forces
					// schema-only mode even though the caller asked for rows.
					eparam.prepareTable(table);
					if (eparam.canMerge(table))
					{
						behav = 2;
						message = "*** Executing sub-query (schema-only parent query detected) ***\n\t" + sqlQueryStatement;
					}
				}
			}				
		}
		// The caught exception is kept so that the tracer's end call in finally learns whether the
		// open failed; rs is still null in that case.
		Exception error = null;
		try
		{
			// Statements are traced with their text, while the other paths only get a named step.
			if (sqlQueryStatement == null)
				qctx.beginStep(message);
			else
				qctx.beginQuery(sqlQueryStatement, message);
			// Only select, union select and compound statements run through openStatement; any
			// other statement kind, or none, pushes the table itself.
			rs = (sqlQueryStatement != null && (sqlQueryStatement instanceof SqlSelectStatement || sqlQueryStatement instanceof SqlSelectUnionStatement
					|| sqlQueryStatement instanceof CompoundQueryStatement)) ? 
					openStatement(sqlQueryStatement, prmst, behav, eparam) : openTable(table, eparam, behav);
			return rs;
		}
		catch(Exception e)
		{
			error = e;
			throw e;
		}
		finally
		{
			qctx.end(error, rs);
		}
	}

	/**
	 * Returns the source's column names, or null when none are needed. PIVOT always needs them,
	 * while UNPIVOT needs them only when the select has a wildcard.
	 */
	private String[] resolvePivotColumns(SqlCollection<SqlColumn> columns, SqlTable table, PlanState eparam,
			ColumnInfo[] mdc, EvaluatorRow prmst) throws Exception
	{
		boolean hasWild = table.getPivot().getType() == PIVOTType.PIVOT;
		for (SqlColumn column : columns)
		{
			if (column instanceof SqlWildcardColumn || StringUtil.equalsIgnoreCase(column.getColumnName(), "*"))
			{
				hasWild = true;
				break;
			}
		}
		ColumnInfo[] metadata = null;
		if (hasWild)
		{
			// Plain tables ask the connection for columns. Other sources are reopened in
			// schema-only mode from a copy of the table with its pivot removed, so the nested
			// openResult cannot reach this pivot branch again, and that result is closed after its
			// metadata is read.
			if (StringUtil.isPlainTable(table))
			{
				metadata = extendedAccess.getConnectionContext().getColumns(table.getCatalog(), table.getSchema(), table.getName());
			}
			else
			{
				IResultSet rs = openResult(eparam, SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName()).setAlias(table.getAlias()).setJoin(table.getJoin()).setNestedJoin(table.getNestedJoin()).setQuery(table.getQuery()).setTableValueFunction(table.getTableValueFunction()).setCrossApply(table.getCrossApply()).setPivot(null).build(), mdc, prmst, 2);
				try
				{
					metadata = rs.getMetadata();
				}
				finally
				{
					closeResult(rs);
				}
			}
		}
		if (metadata == null)
			return null;
		String[] toReturn = new String[metadata.length];
		HashSet<String> ambiguousSet = new HashSet<String>();
		for (int i = 0; i < metadata.length; i++)
		{
			ColumnInfo column = metadata[i];
			// The alias wins over the column name when it is set. Keys are lower-cased, so columns
			// Id and ID collide and raise an ambiguous-column error named against the pivot's
			// source alias.
			String columnName = StringUtil.isNullOrEmpty(column.getColumnAlias()) ? column.getColumnName() : column.getColumnAlias();
			String key = columnName.toLowerCase();
			if (ambiguousSet.contains(key))
				SelectResolver.throwAmbiguousColumn(columnName, SqlTable.createBuilder(table.getPivot().getSourceAlias()).build());
			ambiguousSet.add(key);
			toReturn[i] = columnName;
		}
		return toReturn;
	}

	/**
	 * Returns null, meaning the query must really run, unless the table is plain, has no
	 * table-valued function and selects only general columns. Only then is a row-less
	 * MetadataResultSet built from the connection's column list, after a warning is logged.
	 */
	private IResultSet replaceWithMetadata(EngineConnectionContext cctx, SqlTable table, SqlParser[] parsers, QueryTracer qctx) throws Exception
	{
		IResultSet metadata = null;
		if (!StringUtil.isPlainTable(table))
			return metadata;

		if (table.getTableValueFunction() != null)
			return metadata;

		SqlCollection columns = parsers[0].getSelect().getColumns();
		for (SqlColumn column : (SqlCollection<SqlColumn>) columns)
			if (!(column instanceof SqlGeneralColumn))
				return metadata;
		
		qctx.log(parsers.length > 1 ? "Sliced pushed query replaced with metadata request" : "Pushed query replaced with metadata request:\n\t" + parsers[0].getSelect(), LogLevel.WARNING);
		ColumnInfo[] mdc = cctx.getColumns(table.getCatalog(), table.getSchema(), table.getName());
		metadata = metadataOnly(table.getAlias(), columns, InfoUtilities.convertToMetaInfos(mdc));
		
		return metadata;
	}

	private IResultSet openTable(SqlTable table, PlanState eparam, int behav) throws Exception
	{
		// catalog tables are answered without data unless a referenced column needs it
		if (LocalDummyTable.isDummyTable(table))
		{
			boolean dataReq = false;
			for (ColumnReference r : eparam.getColumnsForAlias(table.getAlias()))
			{
				if (r.requiresData())
				{
					dataReq = true;
					break;
				}
			}
			if (!dataReq)
				return LocalDummyTable.createEmptyResult();
		}

		// A table-valued function that is a literal values list is answered locally without
		// pushing a query.
		if (table.isFunctionValueTable() && table.getTableValueFunction().isValuesList())
			return TableValuesResultSet.fromTableValues(table.getTableValueFunction());
			
		Object sqoq = eparam.getContext().getStatement();
		// When the running statement is a DataStore holding a parameter named after the table,
		// that parameter value is returned as the result.
		if (sqoq instanceof DataStore)
		{
			ParameterValue rs = ((DataStore)sqoq).getParameter(table.getName());
			if (rs != null)
				return rs;
		}
		EngineConnectionContext cctx = extendedAccess.getConnectionContext();
		// The parsers are read only after applyConditions has processed the parser bag.
		ParserPlanSource pushbag = eparam.buildTableParsers(leftSemi, false, table);
		applyConditions(pushbag);
		SqlParser[] parsers = pushbag.getParsers();
		QueryTracer qctx = ExecModel.tracerFor(eparam.getContext().getStatement());
		
		// canMerge forces schema-only mode here too, whatever behav the caller passed.
		if (eparam.canMerge(table))
		{
			behav = 2;
			qctx.log("Pushed query assigned with " + "CCmdBehavior.SCHEMA_ONLY" + " because the empty resultset is expected:\n\t" + parsers[0].getSelect(), LogLevel.WARNING);
		}

		// In schema-only mode a plain table may skip the provider entirely; when
		// replaceWithMetadata returns null, the query still runs below with behav 2.
		if (behav == 2)
		{
			IResultSet metadata = replaceWithMetadata(cctx, table, parsers, qctx);
			if (metadata != null)
				return metadata;
		}

		// Re-entering is chosen for planned or merged tables, or when the session's execution tip
		// for this table is a sliceable LookupResult.
		boolean shouldReenter = eparam.isPlannedTable(table) || pushbag.isMerged();
		if (!shouldReenter)
		{
			Object value = eparam.getContext().getSession().getExecutionTip((ISqlCloneable) table);
			shouldReenter = (value instanceof LookupResult && ((LookupResult)value).isSliceable());
		}

		// This single-query path needs at most one parser and no pending sub-query for the alias;
		// any other case goes to MultiPushResultSet.
		if (parsers.length <= 1 && !eparam.getContext().hasPendingSubQuery(table.getAlias()))
		{
			IResultSet rsb = null;
			SqlParser select = parsers[0];
			
			// Vertical slicing is tried only outside schema-only mode. A HierarchyLookup becomes a
			// TableRowsStatement and any other sliceable lookup becomes a marker over its slices.
			// The table's filter is copied onto the select's table first, and a null sliced result
			// falls through to the normal push.
			if (behav != 2)
			{
				Object value = eparam.getContext().getSession().getExecutionTip((ISqlCloneable) table);
				if (value instanceof LookupResult && ((LookupResult)value).isSliceable())
				{
					SelectStatementMarker sliced;
					if (value instanceof HierarchyLookup)
					{
						sliced = new TableRowsStatement(((HierarchyLookup)value).getHierarchy(), table);
					}
					else
					{
						sliced = new SelectStatementMarker(((LookupResult)value).getSlices());
					}
					sliced.setSource(select.getSelect());
					eparam.getContext().getStatement().setFilter(select.getSelect().getTable(), eparam.getContext().getStatement().getFilter(table));
					qctx.log("Slicing the pushed query vertically: " + select.getSelect(), LogLevel.INFO);
					IResultSet slicedResult = executeSliced(sliced, behav, eparam, shouldReenter);
					if (slicedResult != null)
						return slicedResult;
					else
						qctx.log("Slicing the pushed query vertically did not succeed: " + select.getSelect(), LogLevel.WARNING);
				}
			}
			DataStore ds = extendedAccess.prepareStatement(eparam.getContext().getStatement(), select, null, eparam.getContext().getTableInfo());
			String text;
			// The logged text is the parsed select when there is one, otherwise the original SQL
			// text.
			SqlQueryStatement query = select.getSelect();
			if (query == null)
				text = select.getOriginal();
			else
				text = query.toString();
			qctx.log("Composed query to push " + (shouldReenter ? "(re-entering ExecModel for evaluation) " : "") + (behav == 2 ? "(schema only) " : "") + ": \n" + text,
					LogLevel.INFO);
			extendedAccess.closeStatement(ds);
			if (shouldReenter)
			{
				return extendedAccess.executeQuery(ds, ds.getQueryParameters(), behav);
			}
			else
			{
				// Left-semi joins run on the session; every other join runs on chainAccess.
				IDataAccess acc = leftSemi ? extendedAccess.getSession() : chainAccess;
				qctx.attach(ds);
				// Native-query tables force pass-through. Without pass-through from either the
				// QueryPassthrough setting or the data store, locally supported functions run on a
				// LocalFunctionAccess, and any other function must be listed, case-insensitively,
				// in ServerSideFunctions or a driver error is thrown.
				if (table.isFunctionValueTable())
				{
					boolean passThrough = cctx.getBooleanSetting("QueryPassthrough", false);
					passThrough = passThrough || ds.getQueryPassThrough();
					if (SelectResolver.isNativeQueryTable(table))
						ds.setQueryPassThrough(true);
					else if (!passThrough)
					{
						if (LocalFunctionAccess.supports(table))
							return new SessionAccess(cctx, new LocalFunctionAccess(cctx, cctx.getSecondaryDataAccess())).executeQuery(ds, ds.getQueryParameters(), behav);
						String[] suppTvf = cctx.getStringArrayOption(DbOptions.ServerSideFunctions, (String[]) null);
						boolean exist = false;
						for (int i = 0; suppTvf != null && i < suppTvf.length && !exist; i++)
						{
							exist = StringUtil.equalsIgnoreCase(table.getName(), suppTvf[i]);
						}
						if (!exist)
						{
							throw DriverErrors.toDriverException(new ErrorRecord(393220, "Table value function [" + table.getName() + "] is not supported"));
						}
					}
				}
				IResultSet cursor = null;
				// Metadata tables try executeQuery2 first; a null cursor falls through to normal
				// execution.
				if (JdbcTypes.isMetadataTable(table.getCatalog(), table.getSchema(), table.getName()))
				{
					cursor = extendedAccess.executeQuery2(ds, ds.getQueryParameters(), behav);
					if (cursor != null)
						return cursor;
				}
				// An available shared result is reused without running the query. If one was found
				// but not yet available, the fresh cursor is handed to share, and the writer it
				// returns is used unless it is null.
				SharedResult shared = ExecModel.findSharedResult(ds, qctx);
				if (shared != null && shared.isAvailable())
				{
					return shared.getResult();
				}
				rsb = acc.executeQuery(ds, ds.getQueryParameters(), behav);
				if (shared == null)
					return rsb;
				ResultSetWriter writer = shared.share(rsb);
				if (writer == null)
					return rsb;
				else
					return writer;
			}
		}
		else
		{
			// MultiPushResultSet runs the several parts. If it reports no metadata, a row-less
			// result is returned instead, built from the connection's columns for the first
			// parser's select list.
			IResultSet rsb = new MultiPushResultSet(eparam, parsers, table, leftSemi, chainAccess, extendedAccess, behav, shouldReenter);
			if (rsb.getMetadata() == null)
			{
				ColumnInfo[] mdc = cctx.getColumns(table.getCatalog(), table.getSchema(), table.getName());
				IResultSet toReturn = metadataOnly(table.getAlias(), parsers[0].getSelect().getColumns(), InfoUtilities.convertToMetaInfos(mdc));
				return toReturn;
			}
			return rsb;
		}
	}
	
	private IResultSet metadataOnly(String name, SqlCollection<SqlColumn> columns, ColumnInfo[] mdc) {
		IResultSet metadata;
		metadata = new MetadataResultSet(name, columns, mdc);
		return metadata;
	}

	/**
	 * The result comes from the session's fetchResult; a null return makes openTable log the
	 * failed slice and push normally.
	 */
	private IResultSet executeSliced(CompoundQueryStatement value, int behav, PlanState eparam, boolean shouldReenter) throws Exception
	{
		DataStore ds = extendedAccess.prepareStatement(eparam.getContext().getStatement(), new SqlParser(value), null, null);
		IResultSet rs = eparam.getContext().getSession().fetchResult(ds, behav, extendedAccess, extendedAccess.getConnectionContext());
		return rs; 
	}

	/**
	 * Looks up the plan's sub-query binding and gives it the current evaluation context; returns
	 * null when the plan has none.
	 */
	private SubQueryBinding getCallback(SqlQueryStatement value, PlanState eparam) throws Exception
	{
		SubQueryBinding callback = eparam.getStatementInfo(value);
		if (callback != null)
			callback.setContext(eparam.getContext());
		return callback;
	}

	/**
	 * Does the same lookup but gives the binding the outer row's values instead of the context.
	 */
	private SubQueryBinding getCallbackWithValues(SqlQueryStatement value, PlanState eparam, EvaluatorRow prmst) throws Exception
	{
		SubQueryBinding callback = eparam.getStatementInfo(value);
		if (callback != null)
			callback.setValues(prmst);
		return callback;
	}

	protected boolean usesRsbTime()
	{
		return useRsbTime;
	}

	/**
	 * A correlated statement gets a callback on the data store and is always re-entered. A
	 * RecursiveSelect that can be pushed runs on chainAccess with the caller's behav.
	 */
	protected IResultSet openStatement(SqlQueryStatement value, EvaluatorRow prmst, int behav, PlanState eparam) throws Exception
	{
		DataStore ds = extendedAccess.prepareStatement(eparam.getContext().getStatement(), new SqlParser(value), null, null);
		boolean reenter = false;
		if (isCorrelated())
		{
			SubQueryBinding callback = null;
			if (prmst == null)
				callback = getCallback(value, eparam);
			else
				callback = getCallbackWithValues(value, eparam, prmst);
			if (callback != null)
				ds.setTransaction(callback);
			reenter = true;
		}
		else if (value instanceof RecursiveSelect)
		{
			if (((RecursiveSelect)value).canPushDirectly() && isPushable(value))
			{
				QueryTracer qctx = ExecModel.tracerFor(ds);
				qctx.log("Part of the mocked query pushed directly to provider: " + value, LogLevel.INFO);
				qctx.attach(ds);
				return chainAccess.executeQuery(ds, ds.getQueryParameters(), behav);
			}
			// A RecursiveSelect that cannot be pushed directly is re-entered only while it is not
			// yet evaluated.
			reenter = !((RecursiveSelect)value).isEvaluated();
		}
		// Every path except the direct push ends here, with the computed reenter flag.
		IResultSet set = extendedAccess.fetchPage(ds, behav, reenter);
		return set;
	}

	/**
	 * Refuses a direct push when any sub-query column selects from a dummy table or any formula
	 * column has an OVER clause. For example, a column ROW_NUMBER() OVER (ORDER BY id) returns
	 * false.
	 */
	private boolean isPushable(SqlQueryStatement value)
	{
		for (SqlColumn column : value.getColumns())
		{
			if (column instanceof SqlSubQueryColumn)
			{
				SqlSubQueryExpression expression = (SqlSubQueryExpression)column.getExpr();
				SqlQueryStatement query = expression.getQuery();
				if (query.getTable() != null && SqlUtilities.isDummyTable(query.getTable().getName()))
				{
					return false;
				}
			}
			if (column instanceof SqlFormulaColumn)
			{
				if (((SqlFormulaColumn)column).getOverClause() != null)
					return false;
			}
		}
		return true;
	}

	/**
	 * The return value of absolute is not checked; positioned is set regardless, which arms
	 * readRow.
	 */
	protected void positionBeforeFirst(IResultSet rs) throws Exception
	{
		rs.absolute(ResultSetBuilder.BEFORE_FIRST);
		positioned = true;
	}

	protected EvaluatorRow readRow(IResultSet rs, EvaluatorRow prmst) throws Exception
	{
		// Appends one PlainEvaluatorValue per column, in metadata order, into prmst and returns that
		// same state.
		if (rs != null && positioned && rs.next())
		{
			ColumnInfo[] ci = rs.getMetadata();
			for (int i = 0; i < ci.length; i++)
			{	
				prmst.add(new PlainEvaluatorValue(rs.getValue(i), ci[i].getDataType(), useRsbTime));
			}
			return prmst;
		}
		// Reached on a null result, an unpositioned cursor or the end of rows; clearing the flag
		// keeps later calls returning null until the result is positioned again.
		positioned = false;
		return null;
	}

	/**
	 * The result must implement IPageResult or the cast throws. Index -1 puts the cursor before
	 * the page's first row; the page's row count is returned, or -1 if positioning failed. Unlike
	 * nextPageRows, positioned is left unchanged.
	 */
	protected int initPage(IResultSet res) throws Exception
	{
		if (((IPageResult)res).setIndexWithinPage(-1))
			return ((IPageResult)res).getRowsInPage();
		else
			return -1;
	}

	/**
	 * Returns -1 when there is no next page or it cannot be positioned; positioned is only set on
	 * success.
	 */
	protected int nextPageRows(IResultSet res) throws Exception
	{
		if (((IPageResult)res).nextPage())
		{
			if (((IPageResult)res).setIndexWithinPage(-1))
			{
				positioned = true;
				return ((IPageResult)res).getRowsInPage();
			}
		}
		return -1;
	}

	protected void addWatcher(IResultSet res, INextPageWatcher watcher)
	{
		res.addNextPageWatcher(watcher);
	}
	
	/**
	 * A result with columns but no rows: every cursor move returns false, values are null and no
	 * rows are affected.
	 */
	class MetadataResultSet implements IResultSet
	{

		private ColumnInfo[] mi = null;
		
		/**
		 * Maps the selected columns to the connection metadata in select order, skipping pseudo
		 * columns. A named column takes its first case-insensitive match under its own alias, and
		 * a wildcard adds every column. Selecting a, c over a, b, c gives a list of 2, which
		 * replaces mi because it is shorter; when the list is not shorter, mdc is kept whole. A
		 * null mdc gives no columns.
		 */
		public MetadataResultSet(String table, SqlCollection<SqlColumn> columns, ColumnInfo[] mdc)
		{
			mi = mdc;
			if (mi == null)
			{
				mi = new ColumnInfo[0];
				return;
			}
			List<ColumnInfo> list = new ArrayList<ColumnInfo>();
			int oridnal=0;
			for(int i=0; i<columns.size(); i++)
			{
				SqlColumn column = columns.get(i);
				for(int j=0; j<mdc.length; j++)
				{
					ColumnInfo info = mdc[j];
					if (StringUtil.equalsIgnoreCase(info.getExtraInfo("IsPseudoColumn"), "true"))
						continue;
					if (StringUtil.equalsIgnoreCase(info.getColumnName(), column.getColumnName()))
					{
						list.add(MetaInfo.createFrom(oridnal++, info.getTableName(), table, info.getColumnName(), column.getAlias(), info));
						break;
					}
					else if (column instanceof SqlWildcardColumn || StringUtil.equalsIgnoreCase("*", column.getColumnName()))
					{
						list.add(MetaInfo.createFrom(oridnal++, info.getTableName(), table, info.getColumnName(), info.getColumnName(), info));						
					}
				}
			}
			if (list.size() < mi.length)
			{
				mi = list.toArray(new ColumnInfo[list.size()]);
			}
		}
		
		@Override
		public boolean previous() throws Exception
		{
			return false;
		}
		
		@Override
		public boolean next() throws Exception
		{
			return false;
		}
		
		@Override
		public boolean absolute(int index) throws Exception
		{
			return false;
		}
		
		@Override
		public void close() throws Exception
		{
		}
				
		@Override
		public ColumnInfo[] getMetadata() throws Exception
		{
			return mi;
		}
		
		@Override
		public Object getValue(int ordinal) throws Exception
		{
			return null;
		}

		@Override
		public Object getValue(int ordinal, int rowIndex) throws Exception
		{
			return null;
		}
		
		@Override
		public int getColumnCount()
		{
			return mi.length;
		}
		
		@Override
		public int getRowsAffected() throws Exception
		{
			return 0;
		}
		
		@Override
		public void addNextPageWatcher(INextPageWatcher watcher)
		{
		}

	}

	/**
	 * The Object overloads below implement the base-class hooks by casting to IResultSet and
	 * delegating, so any other argument type throws ClassCastException.
	 */
	@Override
	protected void addWatcher(Object rs, INextPageWatcher watcher)
	{
		addWatcher((IResultSet)rs, watcher);
	}

	@Override
	protected int nextPageRows(Object rs) throws Exception
	{
		return nextPageRows((IResultSet)rs);
	}

	@Override
	protected int initPage(Object res) throws Exception
	{
		return initPage((IResultSet)res);
	}

	@Override
	protected EvaluatorRow readRow(Object rs, EvaluatorRow prmst) throws Exception
	{
		return readRow((IResultSet)rs, prmst);
	}

	@Override
	protected void positionBeforeFirst(Object rs) throws Exception
	{
		positionBeforeFirst((IResultSet)rs);
	}

	@Override
	protected Object openResultObject(PlanState eparam, SqlTable table, ColumnInfo[] mdc, EvaluatorRow prmst, int behav) throws Exception
	{
		IResultSet rs = openResult(eparam, table, mdc, prmst, behav);
		return rs;
	}

	@Override
	protected void closeResult(Object res) throws Exception
	{
		closeResult((IResultSet)res);
	}

	@Override
	protected ColumnInfo[] fetchMetadata(Object res, PlanState eparam) throws Exception
	{
		return fetchMetadata((IResultSet)res, eparam);
	}

}
