package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;

/**
 * The result of a statement that returns no rows, only the count of rows it changed.
 */
public class RowsAffectedResult implements IResultSet {
	private final int rowsAffected;

	public RowsAffectedResult(int rowsAffected) {
		this.rowsAffected = rowsAffected;
	}

	@Override
	public boolean previous() {
		return false;
	}

	@Override
	public boolean next() {
		return false;
	}

	@Override
	public boolean absolute(int row) {
		return false;
	}

	@Override
	public void close() {
	}

	@Override
	public ColumnInfo[] getMetadata() {
		return new ColumnInfo[0];
	}

	@Override
	public Object getValue(int column) {
		return null;
	}

	@Override
	public Object getValue(int column, int expectedType) {
		return null;
	}

	@Override
	public int getColumnCount() {
		return 0;
	}

	@Override
	public int getRowsAffected() {
		return rowsAffected;
	}

	@Override
	public void addNextPageWatcher(INextPageWatcher watcher) {
	}
}
