package IxriRo;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;


/**
 * A SELECT that the engine builds while it decomposes a query (a mocked part of it): a copy of the
 * given statement that the rewriters then change. It goes back into ExecModel, which evaluates it
 * again unless it was built in Immediate mode; a part marked pushable goes to the source as it is.
 * The columns the rewrite moved into the inner query are kept with it (getRemapColumns).
 */
public class RecursiveSelect extends SqlSelectStatement {
	public enum Mode {
		None,
		Immediate
	}

	private final boolean pushable;
	private final Mode mode;
	private final SqlCollection<SqlColumn> remapColumns = new SqlCollection<>();
	private final SqlCollection<SqlColumn> extraColumns = new SqlCollection<>();

	public RecursiveSelect(SqlSelectStatement source) {
		this(source, false, Mode.None);
	}

	public RecursiveSelect(SqlSelectStatement source, boolean pushable, Mode mode) {
		super(source.getDialectProcessor());
		copyFrom(source);
		this.pushable = pushable;
		this.mode = mode;
	}

	public Mode getMode() {
		return mode;
	}

	/**
	 * An Immediate part was evaluated when it was built and runs as it is.
	 */
	public boolean isEvaluated() {
		return mode == Mode.Immediate;
	}

	public boolean requiresReevaluation() {
		return !isEvaluated();
	}

	public boolean canPushDirectly() {
		return pushable;
	}

	/**
	 * The columns the rewrite moved into the inner query (aggregates and the columns they read),
	 * which the outer query reads back by alias.
	 */
	public SqlCollection<SqlColumn> getRemapColumns() {
		return remapColumns;
	}

	public SqlCollection<SqlColumn> getReferencedColumns() {
		return remapColumns;
	}

	/**
	 * Columns the rewrite adds to the select list for its own use (join keys), not returned.
	 */
	public SqlCollection<SqlColumn> getExtraColumns() {
		return extraColumns;
	}

	/**
	 * A slice joined into this query (SelfJoinSlicer): the key columns it selects only to be joined
	 * on are not returned by this query either.
	 */
	public void processJoinTable(SqlTable table) {
		if (table != null && table.getQuery() instanceof RecursiveSelect)
			extraColumns.addAll(((RecursiveSelect) table.getQuery()).getExtraColumns());
	}

	/**
	 * Whether the FROM table or one of its joined tables has the given table's alias.
	 */
	public boolean referencesTable(SqlTable table) {
		if (table == null)
			return false;
		for (SqlTable t = getTable(); t != null; ) {
			if (StringUtil.equalsIgnoreCase(t.getAlias(), table.getAlias()))
				return true;
			SqlJoin join = t.getJoin();
			t = join == null ? null : join.getTable();
		}
		return false;
	}

	@Override
	public Object clone() {
		RecursiveSelect copy = new RecursiveSelect(this, pushable, mode);
		copy.remapColumns.addAll(remapColumns);
		copy.extraColumns.addAll(extraColumns);
		return copy;
	}
}
