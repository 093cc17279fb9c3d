/*
 * Wraps a paged result so that the PagedResultSet row limit applies while each page operation is
 * delegated to the wrapped object. The same object serves as the IResultSet given to the
 * superclass and as the IPageResult kept in a field, so it must implement both interfaces.
 */
package IxriRo;

import cdata.sql.IPageResult;
import cdata.sql.IResultSet;

class PageResultWrapper extends PagedResultSet implements IPageResult {
    private IPageResult pageResult;

    public PageResultWrapper(IPageResult pageResult, int maxRows) {
        // The cast throws ClassCastException if the page result is not also an IResultSet.
        super((IResultSet) pageResult, maxRows);
        this.pageResult = pageResult;
    }

    @Override
    public boolean setIndexWithinPage(int index) throws Exception {
        return this.pageResult.setIndexWithinPage(index);
    }

    @Override
    public int getRowsInPage() throws Exception {
        return this.pageResult.getRowsInPage();
    }

    @Override
    public void setCacheSize(int cacheSize) throws Exception {
        this.pageResult.setCacheSize(cacheSize);
    }

    @Override
    public int getCacheSize() throws Exception {
        return this.pageResult.getCacheSize();
    }

    @Override
    public boolean moveToFirstPage() throws Exception {
        return this.pageResult.moveToFirstPage();
    }

    @Override
    public boolean nextPage() throws Exception {
        return this.pageResult.nextPage();
    }

    @Override
    public boolean IsPagingSupport() {
        // Reports paging as supported without asking the wrapped object.
        return true;
    }
}
