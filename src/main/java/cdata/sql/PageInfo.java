package cdata.sql;

/**
 * The page that a paged result set has finished, as handed to INextPageWatcher.onPageEnd.
 */
public class PageInfo {
	private final int rowCount;

	public PageInfo(int rowCount) {
		this.rowCount = rowCount;
	}

	public int getRowCount() {
		return rowCount;
	}
}
