package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IValueConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The rows of a source table that several aliases of one statement read (a merge join over a
 * master table): SubStatementWrapper keeps one per table name, pending until the first alias loads
 * the rows, and each alias reads them through its own cursor (getRowByName). As a result set and
 * a row source it is a cursor over the rows too.
 */
abstract class MergeJoinTable implements ExtendedResultSet {
	protected final List<Object[]> rows = new ArrayList<>();
	protected ColumnInfo[] columns;
	private final IValueConverter converter;
	private int index = -1;
	private int maxRows = -1;
	private int fetchSize;
	private CodedException exception;

	protected MergeJoinTable(IValueConverter converter) {
		this.converter = converter;
	}

	@Override
	public ResultSetWriter getRowByName(String name) throws Exception {
		Cursor cursor = new Cursor();
		cursor.setName(name);
		return cursor;
	}

	@Override
	public void setCurrentRow(ResultSetWriter row) {
		if (row instanceof Cursor)
			index = ((Cursor) row).position;
	}

	@Override
	public boolean hasNextRow() {
		return index + 1 < rows.size();
	}

	@Override
	public IValueConverter getValueConverter() {
		return converter;
	}

	// IResultSet: a cursor over the rows, -1 before the first.

	@Override
	public boolean previous() {
		index = Math.max(index - 1, -1);
		return index >= 0;
	}

	@Override
	public boolean next() {
		index = Math.min(index + 1, rows.size());
		return index < rows.size();
	}

	@Override
	public boolean absolute(int row) {
		index = Math.max(-1, Math.min(row, rows.size()));
		return index >= 0 && index < rows.size();
	}

	@Override
	public void close() {
	}

	@Override
	public ColumnInfo[] getMetadata() {
		return columns;
	}

	@Override
	public Object getValue(int column) {
		return rows.get(index)[column];
	}

	@Override
	public Object getValue(int column, int expectedType) {
		return getValue(column);
	}

	@Override
	public int getColumnCount() {
		return columns == null ? 0 : columns.length;
	}

	@Override
	public int getRowsAffected() {
		return -1;
	}

	@Override
	public void addNextPageWatcher(INextPageWatcher watcher) {
	}

	// RowSource: the same cursor, rows handed on as script rows (values by column name).

	private Row toRow(int position) {
		if (position < 0 || position >= rows.size())
			return null;
		HashMap<String, Integer> ordinals = new HashMap<>();
		Vector<String> values = new Vector<>();
		for (int i = 0; i < getColumnCount(); i++) {
			ordinals.put(columns[i].getColumnName().toLowerCase(), i);
			Object value = rows.get(position)[i];
			values.add(value == null ? null : String.valueOf(value));
		}
		Row row = new Row();
		row.setMap(ordinals);
		row.setVector(values);
		return row;
	}

	@Override
	public int getIndex() {
		return 0;
	}

	@Override
	public void setIndex(int pageIndex) {
	}

	@Override
	public int getMaxRows() {
		return maxRows;
	}

	@Override
	public void setMaxRows(int max) {
		maxRows = max;
	}

	@Override
	public int getFetchSize() {
		return fetchSize;
	}

	@Override
	public void setFetchSize(int rows) {
		fetchSize = rows;
	}

	@Override
	public boolean moveNext() {
		return next();
	}

	@Override
	public ResultRow getCurrent() {
		return toRow(index);
	}

	@Override
	public ResultRow getNext() {
		return toRow(index + 1);
	}

	@Override
	public ResultRow getLast() {
		return toRow(rows.size() - 1);
	}

	@Override
	public void setListener(ExecutionContext3 listener) {
	}

	@Override
	public void clearException() {
		exception = null;
	}

	@Override
	public void setException(CodedException ce) {
		exception = ce;
	}

	@Override
	public boolean isClosed() {
		return false;
	}

	@Override
	public Iterator<ResultRow> iterator() {
		List<ResultRow> all = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++)
			all.add(toRow(i));
		return all.iterator();
	}

	/**
	 * One alias' cursor over the shared rows.
	 */
	class Cursor implements ResultSetWriter {
		private int position = -1;
		private String name;

		@Override
		public void setValues(Object[] values) {
			if (position >= 0 && position < rows.size())
				rows.set(position, values);
		}

		@Override
		public void setName(String name) {
			this.name = name;
		}

		@Override
		public boolean previous() {
			position = Math.max(position - 1, -1);
			return position >= 0;
		}

		@Override
		public boolean next() {
			position = Math.min(position + 1, rows.size());
			return position < rows.size();
		}

		@Override
		public boolean absolute(int row) {
			position = Math.max(-1, Math.min(row, rows.size()));
			return position >= 0 && position < rows.size();
		}

		@Override
		public void close() {
		}

		@Override
		public ColumnInfo[] getMetadata() {
			return columns;
		}

		@Override
		public Object getValue(int column) {
			return rows.get(position)[column];
		}

		@Override
		public Object getValue(int column, int expectedType) {
			return getValue(column);
		}

		@Override
		public int getColumnCount() {
			return MergeJoinTable.this.getColumnCount();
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
