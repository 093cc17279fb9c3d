package IxriRo;

import cdata.sql.IResultSet;
import cdata.sql.IValueConverter;

/**
 * A shared table with its rows read: all rows of the first alias' result are kept, so the other
 * aliases (count in all) read them without running the query again.
 */
class LoadedMergeJoinTable extends MergeJoinTable {
	private final int count;
	private final ExecOptions settings;

	LoadedMergeJoinTable(int count, IResultSet results, IValueConverter converter, ExecOptions settings) throws Exception {
		super(converter);
		this.count = count;
		this.settings = settings;
		columns = results.getMetadata();
		int width = results.getColumnCount();
		try {
			while (results.next()) {
				Object[] row = new Object[width];
				for (int i = 0; i < width; i++)
					row[i] = results.getValue(i);
				rows.add(row);
			}
		} finally {
			results.close();
		}
	}

	public int getCount() {
		return count;
	}

	public ExecOptions getSettings() {
		return settings;
	}
}
