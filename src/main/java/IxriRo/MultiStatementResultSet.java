/*
 * Presents the results of a batch of statements as a single result set. Row, value and metadata
 * calls go to the current result set. nextResult closes the current set and statement, advances
 * the StatementBatch and executes the next statement with the batch's parameters. Exceptions are
 * wrapped by ErrorFactory with the CORE source.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.ErrorSource;
import cdata.sql.IMultipleResultSet;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.ISPResultSet;

public class MultiStatementResultSet implements IMultipleResultSet, IResultSet {

  private StatementBatch statement;
  private IResultSet currentResults;

  public MultiStatementResultSet(StatementBatch batch, IResultSet currentResults) throws CodedException {
    this.statement = batch;
    this.currentResults = currentResults;
  }

  @Override
  public boolean nextResult() throws CodedException {
    try {
      if (currentResults != null) currentResults.close();
      if (statement.currentStatement() != null) statement.currentStatement().close();
      if (statement.isClosed() || !statement.moveNext()) return false;
      BaseStatement s = statement.currentStatement();
      // A successful moveNext with no current statement is treated as an error rather than as the
      // end of the batch.
      if (s == null) throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "No statement to execute.");
      // Every statement in the batch is executed with the same batch-wide parameters.
      IResultSet result = s.execute(statement.parameters());
      if (result == null) {
        return false;
      }

      currentResults = result;
      return true;
    } catch (Exception ex) {
      throw ErrorFactory.wrap(ex, ErrorSource.CORE);
    }
  }

  @Override
  public boolean isSPResult() {
    if ((currentResults != null) && (currentResults instanceof ISPResultSet)) {
      return true;
    }
    return false;
  }

  @Override
  public boolean previous() throws CodedException {
    try {
      // With no current result set, previous, next and absolute return false instead of failing.
      if (currentResults == null) return false;
      return currentResults.previous();
    } catch (Exception ex) {
      throw ErrorFactory.wrap(ex, ErrorSource.CORE);
    }
  }

  @Override
  public boolean next() throws CodedException {
    try {
      if (currentResults == null) return false;
      return currentResults.next();
    } catch (Exception ex) {
      throw ErrorFactory.wrap(ex, ErrorSource.CORE);
    }
  }

  @Override
  public boolean absolute(int i) throws CodedException {
    try {
      if (currentResults == null) return false;
      return currentResults.absolute(i);
    } catch (Exception ex) {
      throw ErrorFactory.wrap(ex, ErrorSource.CORE);
    }
  }

  @Override
  public void close() throws CodedException {
    try {
      if (currentResults != null) currentResults.close();
      if (statement != null) statement.close();
    } catch (Exception ex) {
      throw ErrorFactory.wrap(ex, ErrorSource.CORE);
    }
  }

  @Override
  public ColumnInfo[] getMetadata() throws CodedException {
    try {
      // Metadata is null when there is no current result set.
      if (currentResults == null) return null;
      return currentResults.getMetadata();
    } catch (Exception ex) {
      throw ErrorFactory.wrap(ex, ErrorSource.CORE);
    }
  }

  @Override
  public Object getValue(int i) throws CodedException {
    try {
      // This getValue and its two-argument form have no null check. With no current result set,
      // the resulting NullPointerException is wrapped like any other failure.
      return currentResults.getValue(i);
    } catch (Exception ex) {
      throw ErrorFactory.wrap(ex, ErrorSource.CORE);
    }
  }

  @Override
  public Object getValue(int i, int row) throws Exception {
    try {
      return currentResults.getValue(i, row);
    } catch (Exception ex) {
      throw ErrorFactory.wrap(ex, ErrorSource.CORE);
    }
  }

  @Override
  public int getColumnCount() {
    if (currentResults != null) return currentResults.getColumnCount();
    return 0;
  }

  @Override
  public int getRowsAffected() throws Exception {
    if (currentResults != null) return currentResults.getRowsAffected();
    // Returns -1 when there is no current result set.
    return -1;
  }

  @Override
  public void addNextPageWatcher(INextPageWatcher npw) {
    currentResults.addNextPageWatcher(npw);
  }

  public IResultSet getCurrentResultSet() {
    return currentResults;
  }
}
