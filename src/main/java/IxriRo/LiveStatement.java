package IxriRo;

import cdata.sql.IResultSet;

import java.util.List;

/**
 * A statement that goes to the source itself, past the cache: pass-through SQL, or a FROM LAST
 * query that the source answers from the last results, which it finds in the connection's query
 * context.
 */
class LiveStatement extends PagedStatement {
  private List<ResultRow> lastResults;
  private IResultSet resultSet;

  public void setLastResults(List<ResultRow> lastResults) {
    this.lastResults = lastResults;
  }

  /** Runs the query, the last results first handed to the connection's query context. */
  public void open() throws Exception {
    if (lastResults != null) {
      connection.getQueryContext().setQuery(table, parser.getOriginal(), lastResults, 0);
    }
    resultSet = execute(parameters);
  }

  public IResultSet getResultSet() {
    return resultSet;
  }
}
