package IxriRo;

import cdata.sql.IResultSet;

import java.util.Hashtable;

/**
 * A plain SELECT: it reads the metadata of its tables, then runs through the data access chain,
 * where what the source can't do is evaluated locally.
 */
class SelectQueryExecutor extends PagedStatement {
  /** The columns of the query's tables, keyed by lower-cased table name. */
  protected Hashtable<String, ColumnInfoList> metadataByTable;

  public void execute() throws Exception {
    this.metadataByTable = getTableColumns();
  }

  public IResultSet createResultSet() throws Exception {
    return super.executeStatement();
  }

  @Override
  protected IResultSet executeStatement() throws Exception {
    execute();
    return createResultSet();
  }
}
