package IxriRo;

import java.util.Iterator;

/**
 * A cursor over the rows of a script feed, read page by page: its position, page size and fetch
 * size, the current, next and last row, and the error a listener reported while reading.
 */
public interface RowSource extends Iterable<ResultRow> {
  int getIndex();

  void setIndex(int pageIndex) throws CodedException;

  int getMaxRows();

  void setMaxRows(int max) throws CodedException;

  int getFetchSize();

  void setFetchSize(int rows) throws CodedException;

  boolean moveNext() throws CodedException;

  boolean absolute(int row) throws CodedException;

  ResultRow getCurrent() throws CodedException;

  ResultRow getNext() throws CodedException;

  void setListener(ExecutionContext3 listener) throws CodedException;

  void clearException() throws CodedException;

  void setException(CodedException ce) throws CodedException;

  ResultRow getLast() throws CodedException;

  boolean isClosed();

  @Override
  Iterator<ResultRow> iterator();
}
