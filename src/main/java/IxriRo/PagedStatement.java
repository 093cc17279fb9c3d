package IxriRo;

import cdata.sql.IDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.SQLQuery;

/**
 * A statement that the driver hands down its data access chain as it stands: a new data
 * statement for the query, run with the statement's parameters and fetch mode. The page mode
 * (1 while a cache is filled) is kept for the cached statement that sets it.
 */
public class PagedStatement extends BaseStatement {
  protected int pageMode;

  public void setPageMode(int pageMode) {
    this.pageMode = pageMode;
  }

  @Override
  public IResultSet executeQuery() throws Exception {
    return executeStatement();
  }

  /** A statement that prepareStatement prepared is run again; otherwise a new one is made. */
  protected IResultSet executeStatement() throws Exception {
    IDataAccess access = getDataAccess();
    if (this.statement == null || this.preparedResult == null) {
      this.statement = createStatement(access, new SQLQuery(parser, options));
    }
    this.statement.setQueryParameters(parameters);
    return access.executeQuery(this.statement, parameters, mode);
  }
}
