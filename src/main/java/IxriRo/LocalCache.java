package IxriRo;

import cdata.sql.IDataStatement;
import cdata.sql.IRealDbDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlParser;
import cdata.sql.StatementType;

/**
 * The query cache of a connection (QueryCache): the results of earlier queries, one table a key,
 * in a local SQLite database reached through a real-database data access.
 */
public class LocalCache {
  private IRealDbDataAccess dataAccess;

  public IRealDbDataAccess getDataAccess() {
    return dataAccess;
  }

  public void setDataAccess(IRealDbDataAccess dataAccess) {
    this.dataAccess = dataAccess;
  }

  /** Drops what is cached under the key, so the next query reads the source again. */
  public void invalidate(String key) throws Exception {
    String sql = "DROP TABLE IF EXISTS " + SqlBuilder.createBuilder("Sqlite").quoteIdentifier(key);
    IDataStatement statement = dataAccess.createStatement(new SQLQuery(new SqlParser(sql, null, StatementType.DROP), 1));
    IResultSet rs = dataAccess.executeQuery(statement, null, 0);
    if (rs != null) {
      rs.close();
    }
  }
}
