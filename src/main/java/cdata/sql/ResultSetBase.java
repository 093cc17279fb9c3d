package cdata.sql;

/**
 * A result set that hands every call to the one it wraps; subclasses override what they add.
 */
public class ResultSetBase implements IResultSet {
	protected IResultSet a;

	public ResultSetBase(IResultSet inner) {
		this.a = inner;
	}

	public IResultSet getInnerRS() {
		return a;
	}

	@Override
	public boolean previous() throws Exception {
		return a.previous();
	}

	@Override
	public boolean next() throws Exception {
		return a.next();
	}

	@Override
	public boolean absolute(int row) throws Exception {
		return a.absolute(row);
	}

	@Override
	public void close() throws Exception {
		a.close();
	}

	@Override
	public ColumnInfo[] getMetadata() throws Exception {
		return a.getMetadata();
	}

	@Override
	public Object getValue(int column) throws Exception {
		return a.getValue(column);
	}

	@Override
	public Object getValue(int column, int expectedType) throws Exception {
		return a.getValue(column, expectedType);
	}

	@Override
	public int getColumnCount() {
		return a.getColumnCount();
	}

	@Override
	public int getRowsAffected() throws Exception {
		return a.getRowsAffected();
	}

	@Override
	public void addNextPageWatcher(INextPageWatcher watcher) {
		a.addNextPageWatcher(watcher);
	}
}
