package cdata.sql;

/**
 * A cursor over rows. Columns are numbered from 0 in the order of getMetadata().
 */
public interface IResultSet {
	boolean previous() throws Exception;

	boolean next() throws Exception;

	boolean absolute(int row) throws Exception;

	void close() throws Exception;

	ColumnInfo[] getMetadata() throws Exception;

	Object getValue(int column) throws Exception;

	Object getValue(int column, int expectedType) throws Exception;

	int getColumnCount();

	int getRowsAffected() throws Exception;

	void addNextPageWatcher(INextPageWatcher watcher);
}
