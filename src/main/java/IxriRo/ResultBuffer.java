/*
 * Rows are kept in one list until drainRows hands that list over and starts a new one, and getRows
 * returns the live list itself. addRow casts each row to ResultRow2, so rows of other types fail
 * there.
 */
package IxriRo;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects incoming rows, marking each one as buffered, until they are drained.
 */
public class ResultBuffer implements RowSink2 {
	private List<ResultRow> rows;
	private int rowCount;


	public ResultBuffer(){
		rows = new ArrayList<ResultRow>();
		rowCount = 0;
	}

	@Override
	public void addRow(ResultRow row) throws CodedException{
		((ResultRow2)row).setBuffered(true);

		rows.add(row);
		rowCount++;
	}

	public List<ResultRow> getRows(){
		return rows;
	}

	public List<ResultRow> drainRows(){
		List<ResultRow> drainedRows = rows;
		rows = new ArrayList<ResultRow>();
		return drainedRows;
	}
}
