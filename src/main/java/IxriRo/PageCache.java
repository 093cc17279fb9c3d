/*
 * Keeps every added page in order and releases the oldest ones once more than maxPageCount exist.
 * It leaves released pages in the list, so indexes stay stable, and evictedCount counts how many
 * pages from the front have been released.
 */
package IxriRo;

import cdata.sql.DbOptions;

import java.util.ArrayList;
import java.util.List;

class PageCache {
	private List<CachePage> pages;
	private int maxPageCount;
	private int evictedCount;

	public PageCache() {
		this.maxPageCount = ConfigHolder.config.getConfigAsInteger(DbOptions.MaxCachePageCount, 5);
		this.pages = new ArrayList();
		this.evictedCount = 0;
	}

	public int getReleasedCount() {
		return this.evictedCount;
	}

	public void setMaxPageCount(int maxPageCount) {
		this.maxPageCount = maxPageCount;
		this.evictOldPages();
	}

	public int getMaxPageCount() {
		return this.maxPageCount;
	}

	public void addPage(CachePage page) {
		this.pages.add(page);
		this.evictOldPages();
	}

	public CachePage getPage(int index) {
		return this.pages.get(index);
	}

	public int size() {
		return this.pages.size();
	}

	private void evictOldPages() {
		if (this.maxPageCount > 0) {
			// The loop resumes at evictedCount, so no page is released twice. For example, with a
			// limit of 5, adding the 7th page releases index 1 when index 0 was already released.
			// Raising the limit later does not bring pages back, and a limit of zero or less turns
			// eviction off.
			for (int i = this.evictedCount; i < this.size() - this.maxPageCount; i++) {
				this.pages.get(i).release();
				this.evictedCount = i + 1;
			}
		}

	}
}
