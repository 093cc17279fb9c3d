package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;

/**
 * The table of a query without FROM (DUMMY, #dummy, DUAL): it is answered locally, without the
 * source, as one row without columns, so SELECT 1 gives one row.
 */
public final class LocalDummyTable {
	private LocalDummyTable() {
	}

	public static boolean isDummyTable(String table) {
		return SqlUtilities.isDummyTable(table);
	}

	public static boolean isDummyTable(SqlTable table) {
		return table != null && table.getQuery() == null && table.getNestedJoin() == null
				&& table.getTableValueFunction() == null && isDummyTable(table.getName());
	}

	public static IResultSet getCatalogResult() {
		return new SingleRowResult();
	}

	public static IResultSet getDummyResult() {
		return new SingleRowResult();
	}

	public static IResultSet createEmptyResult() {
		return new SingleRowResult();
	}

	/**
	 * One row without columns.
	 */
	static final class SingleRowResult implements IResultSet {
		private int index = -1;

		@Override
		public boolean previous() {
			index = Math.max(index - 1, -1);
			return index == 0;
		}

		@Override
		public boolean next() {
			index = Math.min(index + 1, 1);
			return index == 0;
		}

		/**
		 * -1 is before the row, 0 the row.
		 */
		@Override
		public boolean absolute(int row) {
			index = row < -1 ? -1 : Math.min(row, 1);
			return index == 0;
		}

		@Override
		public void close() {
		}

		@Override
		public ColumnInfo[] getMetadata() {
			return new ColumnInfo[0];
		}

		@Override
		public Object getValue(int column) throws Exception {
			throw new IndexOutOfBoundsException("The table has no column " + column);
		}

		@Override
		public Object getValue(int column, int expectedType) throws Exception {
			return getValue(column);
		}

		@Override
		public int getColumnCount() {
			return 0;
		}

		@Override
		public int getRowsAffected() {
			return -1;
		}

		@Override
		public void addNextPageWatcher(INextPageWatcher watcher) {
		}
	}
}
