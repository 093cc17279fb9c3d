package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.ErrorRecord;
import cdata.sql.INextPageWatcher;
import cdata.sql.IPageResult;
import cdata.sql.JoinType;
import cdata.sql.SqlTable;


/**
 * The rows of one table of a query, read by a subclass (TableOperator) from wherever the table
 * comes from. The subclass opens a result object for the table, positions it, reads one row at a
 * time into the evaluator's row, and moves to the next page of a paged result; this class runs
 * those steps and stops when the query is cancelled. As a JoinHandler it gives the joiner the
 * table's rows and puts a row of the table after the row of the tables before it.
 */
public abstract class TableSource implements JoinResult, JoinHandler {
	private final SqlTable table;
	private final JoinType joinType;
	private final CancellationFlag cancellationFlag;
	private final boolean distinct;
	private final EvaluatorContext options;
	private PlanState plan;
	private Object result;
	private ColumnInfo[] metadata;
	private ParserPlanSource pushed;

	protected TableSource(SqlTable table, JoinType joinType, CancellationFlag cancellationFlag, boolean distinct, EvaluatorContext options) {
		this.table = table;
		this.joinType = joinType;
		this.cancellationFlag = cancellationFlag;
		this.distinct = distinct;
		this.options = options;
	}

	protected abstract Object openResultObject(PlanState plan, SqlTable table, ColumnInfo[] metadata, EvaluatorRow outerRow, int behaviour) throws Exception;

	protected abstract void closeResult(Object result) throws Exception;

	protected abstract ColumnInfo[] fetchMetadata(Object result, PlanState plan) throws Exception;

	protected abstract void positionBeforeFirst(Object result) throws Exception;

	protected abstract EvaluatorRow readRow(Object result, EvaluatorRow row) throws Exception;

	protected abstract int initPage(Object result) throws Exception;

	protected abstract int nextPageRows(Object result) throws Exception;

	protected abstract void addWatcher(Object result, INextPageWatcher watcher);

	public SqlTable getTable() {
		return table;
	}

	public boolean isDistinct() {
		return distinct;
	}

	public EvaluatorContext getOptions() {
		return options;
	}

	@Override
	public JoinType getJoinType() {
		return joinType;
	}

	/**
	 * The statements the plan pushes for this table (with the filters the source applies).
	 */
	protected void applyConditions(ParserPlanSource pushed) {
		this.pushed = pushed;
	}

	public ParserPlanSource getConditions() {
		return pushed;
	}

	/**
	 * A derived table whose query reads columns of the query around it.
	 */
	protected boolean isCorrelated() {
		if (plan == null || table.getQuery() == null)
			return false;
		SubQueryBinding callback = plan.getStatementInfo(table.getQuery());
		return callback != null && !callback.getParameters().isEmpty();
	}

	@Override
	public ColumnInfo[] open(PlanState plan, EvaluatorRow outerRow, int behaviour) throws Exception {
		close();
		this.plan = plan;
		result = openResultObject(plan, table, metadata, outerRow, behaviour);
		metadata = fetchMetadata(result, plan);
		if (result instanceof IPageResult && ((IPageResult) result).IsPagingSupport())
			initPage(result);
		positionBeforeFirst(result);
		return metadata;
	}

	@Override
	public ColumnInfo[] getMetadata() {
		return metadata;
	}

	@Override
	public EvaluatorRow next(EvaluatorRow row) throws Exception {
		if (result == null)
			return null;
		if (cancellationFlag != null && cancellationFlag.isCancelled())
			throw DriverErrors.toDriverException(new ErrorRecord("The query was cancelled."));
		EvaluatorRow read = readRow(result, row);
		// A paged result goes on with its next page once the current one is read.
		while (read == null && result instanceof IPageResult && ((IPageResult) result).IsPagingSupport()
				&& nextPageRows(result) > 0) {
			read = readRow(result, row);
		}
		return read;
	}

	public void addNextPageWatcher(INextPageWatcher watcher) {
		if (result != null)
			addWatcher(result, watcher);
	}

	@Override
	public void close() throws Exception {
		if (result != null) {
			Object toClose = result;
			result = null;
			closeResult(toClose);
		}
	}

	/**
	 * The next row of this table on its own, or null when none is left.
	 */
	@Override
	public EvaluatorRow getLeftTable() throws Exception {
		return next(new EvaluatorRow());
	}

	/**
	 * A new row: the cells of the row so far, then those of this table's row.
	 */
	@Override
	public EvaluatorRow joinTables(EvaluatorRow nextSet, EvaluatorRow currentSet) throws Exception {
		EvaluatorRow joined = new EvaluatorRow((currentSet == null ? 0 : currentSet.size()) + (nextSet == null ? 0 : nextSet.size()));
		if (currentSet != null)
			for (int i = 0; i < currentSet.size(); i++)
				joined.add(currentSet.valueAt(i));
		if (nextSet != null)
			for (int i = 0; i < nextSet.size(); i++)
				joined.add(nextSet.valueAt(i));
		return joined;
	}
}
