package IxriRo;

import cdata.sql.IResultSet;

/**
 * A source table result that several aliases of one statement share through its DataStore. The
 * first alias to run it instantiates it (share loads the rows into the store); a later alias
 * consumes the loaded rows instead of running the query again. Each alias reads through its own
 * cursor, found by its name.
 */
public class SharedResult {
	private final DataStore store;
	private final String tableName;
	private final String alias;
	private final ExtendedResultSet result;

	public SharedResult(DataStore store, String tableName, String alias, ExtendedResultSet result) {
		this.store = store;
		this.tableName = tableName;
		this.alias = alias;
		this.result = result;
	}

	/**
	 * True once rows were loaded, which is when the shared result has columns.
	 */
	public boolean isConsumer() throws Exception {
		return result.getMetadata() != null;
	}

	public boolean isAvailable() throws Exception {
		return isConsumer();
	}

	public IResultSet getSharedResult() throws Exception {
		return result.getRowByName(alias);
	}

	public IResultSet getResult() throws Exception {
		return getSharedResult();
	}

	/**
	 * Loads the rows into the store and returns this alias' cursor over them, or null when the
	 * store no longer shares the table.
	 */
	public ResultSetWriter share(IResultSet rows) throws Exception {
		ExtendedResultSet loaded = store.loadResults(tableName, rows);
		return loaded == null ? null : loaded.getRowByName(alias);
	}
}
