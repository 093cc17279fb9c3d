package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.ErrorRecord;
import cdata.sql.IResultSet;
import cdata.sql.JoinType;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectUnionStatement;

/**
 * The rows of a UNION: the rows of its left query, then those of its right query, each query run
 * through the data access as a statement of its own. Without ALL (distinct) a row already
 * returned is skipped. Subclasses keep the rows of both sides to compute INTERSECT
 * (IntersectOperator) and EXCEPT (ExceptOperator): switchToSeen tells them the right side starts.
 */
class UnionOperator implements JoinResult {
	private final ChainAccess chain;
	private final ExtendedDataAccess access;
	private final SqlSelectUnionStatement query;
	private final JoinType joinType;
	private final CancellationFlag cancellationFlag;
	private final boolean distinct;
	private final EvaluatorContext options;
	private final RowCollection returned;
	private final boolean useRsbTime;
	private PlanState plan;
	private int behaviour;
	private IResultSet current;
	private boolean onRight;
	private ColumnInfo[] metadata;

	UnionOperator(ChainAccess chain, ExtendedDataAccess access, SqlSelectUnionStatement query, JoinType joinType,
			CancellationFlag cancellationFlag, boolean distinct, EvaluatorContext options) throws Exception {
		this.chain = chain;
		this.access = access;
		this.query = query;
		this.joinType = joinType;
		this.cancellationFlag = cancellationFlag;
		this.distinct = distinct || !query.isUnionAll();
		this.options = options;
		this.returned = new RowCollection(options);
		this.useRsbTime = access.getConnectionContext().getBooleanOption(DbOptions.UseRSBTime, false);
	}

	public JoinType getJoinType() {
		return joinType;
	}

	/**
	 * Runs one side as a statement of its own under the statement being evaluated (the evaluation
	 * context's, else the plan's).
	 */
	private IResultSet run(SqlQueryStatement side) throws Exception {
		EvaluatorContext context = options != null ? options : plan == null ? null : plan.getContext();
		DataStore parent = context == null ? null : context.getStatement();
		DataStore store = access.prepareStatement(parent, new SqlParser(side), context == null ? null : context.getParameters(), null);
		return access.executeQuery(store, store.getQueryParameters(), behaviour);
	}

	@Override
	public ColumnInfo[] open(PlanState plan, EvaluatorRow outerRow, int behaviour) throws Exception {
		close();
		this.plan = plan;
		this.behaviour = behaviour;
		resetWith(run(query.getLeft()));
		return metadata;
	}

	@Override
	public ColumnInfo[] getMetadata() {
		return metadata;
	}

	/**
	 * Starts again on the left side with the given result.
	 */
	protected void reset(IResultSet state) throws Exception {
		current = state;
		onRight = false;
		returned.clear();
		metadata = state.getMetadata();
	}

	protected void resetWith(Object state) throws Exception {
		reset((IResultSet) state);
	}

	/**
	 * Called once, when the left side is read and the right one starts.
	 */
	protected void switchToSeen() {
	}

	@Override
	public EvaluatorRow next(EvaluatorRow row) throws Exception {
		return nextDistinct(current, row);
	}

	/**
	 * The next row of the union as a new row: the cells of agg, then the values read. Null when
	 * both sides are read.
	 */
	protected EvaluatorRow nextDistinct(IResultSet rs, EvaluatorRow agg) throws Exception {
		while (current != null) {
			if (cancellationFlag != null && cancellationFlag.isCancelled())
				throw DriverErrors.toDriverException(new ErrorRecord("The query was cancelled."));
			if (current.next()) {
				EvaluatorRow row = agg == null ? new EvaluatorRow() : agg.copy();
				int count = current.getColumnCount();
				ColumnInfo[] columns = current.getMetadata();
				for (int i = 0; i < count; i++)
					row.add(new PlainEvaluatorValue(current.getValue(i), columns[i].getDataType(), useRsbTime));
				if (distinct) {
					if (returned.containsRow(row))
						continue;
					returned.addRow(row);
				}
				return row;
			}
			current.close();
			if (onRight) {
				current = null;
				break;
			}
			onRight = true;
			// UNION skips a right row that the left side returned; INTERSECT and EXCEPT compare
			// the sides, so each side is made distinct on its own.
			if (!query.getUnionType().toUpperCase().startsWith("UNION"))
				returned.clear();
			switchToSeen();
			current = run(query.getRight());
		}
		return null;
	}

	@Override
	public void close() throws Exception {
		if (current != null) {
			IResultSet toClose = current;
			current = null;
			toClose.close();
		}
	}
}
