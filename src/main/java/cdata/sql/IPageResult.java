package cdata.sql;

/**
 * A result that is fetched from the source one page at a time.
 */
public interface IPageResult {
	boolean setIndexWithinPage(int index) throws Exception;

	int getRowsInPage() throws Exception;

	void setCacheSize(int cacheSize) throws Exception;

	int getCacheSize() throws Exception;

	boolean moveToFirstPage() throws Exception;

	boolean nextPage() throws Exception;

	boolean IsPagingSupport();
}
