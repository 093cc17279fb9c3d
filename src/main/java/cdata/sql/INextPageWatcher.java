package cdata.sql;

/**
 * Told by a paged result set when it moves on to its next page, and when a page ends.
 */
public interface INextPageWatcher {
	void onNextPage(Object token) throws Exception;

	void onPageEnd(PageInfo pageInfo) throws Exception;
}
