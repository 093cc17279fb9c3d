/*
 * Fixed-capacity page of rows held in one flat value array. Rows are appended with addRow, filled
 * through the current-row or indexed setters, read with getValue and handed to a PageSink on
 * flush. reset empties the page for reuse.
 */
package IxriRo;

import cdata.sql.ErrorSource;

import java.util.Arrays;
import java.util.HashMap;

class RowPage implements Page {
	private final PageSink sink;
	private final Object[] values;
	private int rowCount;
	private final int capacity;
	private final String[] columnNames;
	private final HashMap<String, Integer> columnIndexes;
	private final int[] rowOffsets;
	
	/**
	 * columnNames must be assigned before values is sized, because getColumnCount reads it. Each
	 * rowOffsets entry gives where a row starts in values: with 3 columns and offsets {0, 3, 6},
	 * row 2, column 1 lands at index 7.
	 */
	public RowPage(PageSink sink, String[] columnNames, HashMap<String, Integer> columnIndexes, int rows, int[] rowOffsets) {
		this.sink = sink;
		this.columnNames = columnNames;
		this.capacity = rows;
		this.values = new Object[rows * getColumnCount()];
		this.columnIndexes = columnIndexes;
		this.rowOffsets = rowOffsets;
	}
	
	@Override
	public void addRow() throws CodedException {
		// A full page rejects further rows until reset.
		if (rowCount >= capacity) {
			throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Too many rows added to the page.");
		}
		rowCount++;
	}
	
	@Override
	public void setCurrentValue(int columnIndex, Object value) throws CodedException {
		if (columnIndex < 0 || columnIndex >= getColumnCount()) {
			throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Invalid column index");
		}
		if (rowCount <= 0) {
			throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Invalid row.");
		}
		// Writes go to the most recently added row, so addRow must come first.
		int rowIndex = rowCount - 1;
		int index = rowOffsets[rowIndex] + columnIndex;
		values[index] = value;
	}
	
	@Override
	public void setValue(int rowIndex, int columnIndex, Object value) throws CodedException {
		if (columnIndex < 0 || columnIndex >= getColumnCount()) {
			throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Invalid column index");
		}
		if (rowCount <= 0 || rowIndex < 0 || rowIndex >= rowCount) {
			throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Invalid row.");
		}
		int index = rowOffsets[rowIndex] + columnIndex;
		values[index] = value;
	}
	
	@Override
	public void setValueByName(String columnName, Object value) throws CodedException {
		// Lookup uses the lowercased name, so columnIndexes keys must be lowercase; an unknown
		// name is silently ignored.
		String lowercase = columnName.toLowerCase();
		if (columnIndexes.containsKey(lowercase)) {
			setCurrentValue(columnIndexes.get(lowercase), value);
		}
	}
	
	@Override
	public boolean isFull() {
		return rowCount == capacity;
	}
	
	@Override
	public void reset() {
		rowCount = 0;
		Arrays.fill(values, null);
	}
	
	@Override
	public String[] getColumnNames() {
		return columnNames;
	}
	
	@Override
	public int getColumnCount() {
		return columnNames.length;
	}
	
	@Override
	public int getRowCount() {
		return rowCount;
	}
	
	@Override
	public Object getValue(int rowIndex, int columnIndex) throws CodedException {
		if (rowIndex < 0 || rowIndex >= rowCount) {
			throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Invalid row index");
		}
		if (columnIndex < 0 || columnIndex >= getColumnCount()) {
			throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Invalid column index");
		}
		return values[rowOffsets[rowIndex] + columnIndex];
	}
	
	@Override
	public void flush() throws CodedException {
		// flush does not reset the page, so a full page keeps rejecting addRow until reset is
		// called.
		sink.write(this);
	}
}
