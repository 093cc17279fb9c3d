/*
 * Adapts a PageProvider to the RowSource interface, built from either a connection string or a
 * FeedSource. Almost every method forwards straight to that provider, so paging, row limits, the
 * stored exception and the listener all live there. Rows can be read with moveNext and getCurrent,
 * or through the Iterator returned by iterator(). That iterator's hasNext advances the provider
 * with absolute(-1), and its next reads the current row.
 */
package IxriRo;

import java.util.Iterator;

public class RowCursor implements RowSource
{
  private PageProvider core = null;

  public RowCursor(RuntimeContext context, String conn, ResultRow cols)
      throws CodedException
  {
    core = PageProvider.create(context, conn, cols, null, null,
                                      false);
  }

  public RowCursor(RuntimeContext context, FeedSource feed, ResultRow cols)
      throws CodedException
  {
    core = PageProvider.create(context, feed, cols, null, null, false);
  }

  @Override
  public int getIndex()
  {
    return core.getIndex();
  }

  @Override
  public void setIndex(int pageIndex)
      throws CodedException
  {
    core.setIndex(pageIndex);
  }

  @Override
  public int getMaxRows()
  {
    return core.getMaxRows();
  }

  @Override
  public void setMaxRows(int max)
      throws CodedException
  {
    core.setMaxRows(max);
  }

  @Override
  public int getFetchSize()
  {
    return core.getFetchSize();
  }

  @Override
  public void setFetchSize(int rows)
      throws CodedException
  {
    core.setFetchSize(rows);
  }

  /**
   * Exposes the shared provider, so changes made through it also affect this cursor.
   */
  public PageProvider getCore()
  {
    return core;
  }

  @Override
  public boolean moveNext()
      throws CodedException
  {
    boolean result;
    // This is the same call RowIterator.hasNext makes, so mixing moveNext with an iterator moves one
    // shared cursor.
    result =  core.absolute(-1);

    return result;
  }

  @Override
  public boolean absolute(int row)
      throws CodedException
  {
    return core.absolute(row);
  }

  @Override
  public ResultRow getCurrent()
      throws CodedException
  {
    return core.getCurrent();
  }

  @Override
  public ResultRow getNext()
      throws CodedException
  {
    return core.getNext();
  }

  @Override
  public void setListener(ExecutionContext3 listener)
      throws CodedException
  {
    core.setListener(listener);
  }

  @Override
  public void clearException()
      throws CodedException
  {
    // Clearing means storing a null exception on the provider.
    core.setException((CodedException)null);
  }

  @Override
  public void setException(CodedException ce)
      throws CodedException
  {
    core.setException(ce);
  }

  @Override
  public ResultRow getLast()
      throws CodedException
  {
    return core.getLast();
  }

  @Override
  public boolean isClosed()
  {
    return core.isClosed();
  }

  @Override
  public Iterator<ResultRow> iterator()
  {
    return new RowIterator();
  }

  /**
   * hasNext moves the cursor, so calling it twice skips a row, and next without a preceding
   * hasNext returns the row already current. CodedException is wrapped in RuntimeException because
   * Iterator methods cannot declare it.
   */
  class RowIterator implements Iterator
  {
    @Override
    public boolean hasNext()
    {
      boolean result;
      try
      {
        result =  core.absolute(-1);
      } catch (CodedException ce)
      {
        throw new RuntimeException(ce);
      }

      return result;
    }

    public ResultRow fetchRow()
    {
      ResultRow result;
      try
      {
        result =  core.getCurrent();
      } catch (CodedException ce)
      {
        throw new RuntimeException(ce);
      }

      return result;
    }

    @Override
    public void remove()
    {
      throw new RuntimeException("Remove is not supported.");
    }

    @Override
    public Object next()
    {
      return fetchRow();
    }
  }
}
