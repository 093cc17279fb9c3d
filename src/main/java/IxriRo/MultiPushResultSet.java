package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of one table when the planner pushes its query as several statements (one per batch of
 * key values, or per page of an IN sub-query's values): the statements run one after the other and
 * their rows are read as one result. When the table's IN values come in pages, the next page's
 * statements are planned once the current ones are read.
 */
public class MultiPushResultSet implements IResultSet {
	private final PlanState plan;
	private final SqlTable table;
	private final boolean leftSemi;
	private final ChainAccess chainAccess;
	private final ExtendedDataAccess extendedAccess;
	private final int behaviour;
	private final boolean reenter;
	private final List<INextPageWatcher> watchers = new ArrayList<>();
	private final List<SqlParser[]> pages = new ArrayList<>();
	private int nextPage;
	private SqlParser[] parsers;
	private int nextParser;
	private IResultSet current;
	private ColumnInfo[] metadata;
	private boolean opened;

	public MultiPushResultSet(PlanState plan, SqlParser[] parsers, SqlTable table, boolean leftSemi, ChainAccess chainAccess,
			ExtendedDataAccess extendedAccess, int behaviour, boolean reenter) {
		this.plan = plan;
		this.parsers = parsers;
		this.pages.add(parsers);
		this.nextPage = 1;
		this.table = table;
		this.leftSemi = leftSemi;
		this.chainAccess = chainAccess;
		this.extendedAccess = extendedAccess;
		this.behaviour = behaviour;
		this.reenter = reenter;
	}

	private IResultSet run(SqlParser parser) throws Exception {
		DataStore store = extendedAccess.prepareStatement(plan.getContext().getStatement(), parser, null, null);
		extendedAccess.closeStatement(store);
		if (reenter)
			return extendedAccess.executeQuery(store, store.getQueryParameters(), behaviour);
		IDataAccess access = leftSemi ? extendedAccess.getSession() : chainAccess;
		return access.executeQuery(store, store.getQueryParameters(), behaviour);
	}

	/**
	 * Moves to the next statement's result; false when none is left.
	 */
	private boolean openNext() throws Exception {
		if (current != null) {
			current.close();
			current = null;
		}
		while (parsers == null || nextParser >= parsers.length) {
			if (nextPage < pages.size()) {
				parsers = pages.get(nextPage++);
			} else {
				if (!plan.getContext().tryAdvanceSubQuery(table.getAlias()))
					return false;
				parsers = plan.buildTableParsers(leftSemi, false, table).getParsers();
				pages.add(parsers);
				nextPage++;
			}
			nextParser = 0;
		}
		current = run(parsers[nextParser++]);
		for (INextPageWatcher watcher : watchers)
			current.addNextPageWatcher(watcher);
		if (metadata == null)
			metadata = current.getMetadata();
		return true;
	}

	private void ensureOpen() throws Exception {
		if (!opened) {
			opened = true;
			if (parsers != null && parsers.length > 0)
				openNext();
		}
	}

	@Override
	public boolean next() throws Exception {
		ensureOpen();
		while (current != null) {
			if (current.next())
				return true;
			if (!openNext())
				return false;
		}
		return false;
	}

	@Override
	public boolean previous() {
		return false;
	}

	/**
	 * Only -1, back before the first row, is supported: every statement runs again.
	 */
	@Override
	public boolean absolute(int row) throws Exception {
		if (row != -1)
			return false;
		if (current != null)
			current.close();
		current = null;
		parsers = pages.get(0);
		nextPage = 1;
		nextParser = 0;
		opened = false;
		return true;
	}

	@Override
	public void close() throws Exception {
		if (current != null)
			current.close();
		current = null;
	}

	/**
	 * The columns of the first statement's result; null when there is no statement to run.
	 */
	@Override
	public ColumnInfo[] getMetadata() throws Exception {
		ensureOpen();
		return metadata;
	}

	@Override
	public Object getValue(int column) throws Exception {
		return current.getValue(column);
	}

	@Override
	public Object getValue(int column, int expectedType) throws Exception {
		return current.getValue(column, expectedType);
	}

	@Override
	public int getColumnCount() {
		return metadata == null ? 0 : metadata.length;
	}

	@Override
	public int getRowsAffected() throws Exception {
		return current == null ? -1 : current.getRowsAffected();
	}

	@Override
	public void addNextPageWatcher(INextPageWatcher watcher) {
		watchers.add(watcher);
		if (current != null)
			current.addNextPageWatcher(watcher);
	}
}
