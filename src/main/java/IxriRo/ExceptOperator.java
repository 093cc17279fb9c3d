package IxriRo;

/**
 * The rows of EXCEPT: the rows of the left query that the right query does not return. The whole
 * input is read on the first call: left rows into pending, right rows into seen.
 */
class ExceptOperator extends UnionOperator {
	private final RowCollection pending;
	private final RowCollection seen;
	private RowCollection active;
	private boolean drained;

	ExceptOperator(ChainAccess start, ExtendedDataAccess access, cdata.sql.SqlSelectUnionStatement query, cdata.sql.JoinType type,
			CancellationFlag flag, boolean distinct, EvaluatorContext options) throws Exception {
		super(start, access, query, type, flag, distinct, options);
		this.pending = new RowCollection(options);
		this.seen = new RowCollection(options);
		this.active = this.pending;
	}

	@Override
	protected void switchToSeen() {
		this.active = this.seen;
	}

	@Override
	protected void reset(cdata.sql.IResultSet state) throws Exception {
		super.reset(state);
		this.pending.clear();
		this.seen.clear();
		this.active = this.pending;
		this.drained = false;
	}

	@Override
	protected EvaluatorRow nextDistinct(cdata.sql.IResultSet rs, EvaluatorRow agg) throws Exception {
		while (!this.drained) {
			EvaluatorRow row = super.nextDistinct(rs, agg);
			if (row == null)
				break;
			this.active.addRow(row);
		}
		this.drained = true;
		while (this.pending.size() > 0) {
			EvaluatorRow next = this.pending.takeRow();
			if (!this.seen.contains(next))
				return next;
		}
		return null;
	}
}
