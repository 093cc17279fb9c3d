package IxriRo;

import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlParser;

public class StatementExecutor
{
  private final SqlParser parser;
  private final QueryParameterCollection parameters;
  private IDataStatement statement;
  private IResultSet resultSet;
  
  public StatementExecutor(SqlParser parser, QueryParameterCollection parameters)
  {
    this.parser = parser;
    this.parameters = parameters;
  }
  
  /**
   * The statement and result set are kept so close can release them. If executeQuery throws, the
   * statement is already held and close still closes it.
   */
  public IResultSet execute(IDataAccess access)
    throws Exception
  {
    statement = access.createStatement(new SQLQuery(parser, 1));
    resultSet = access.executeQuery(statement, parameters, 0);
    return resultSet;
  }
  
  public void close()
  {
    // The result set is closed before its statement. Errors are ignored so that the second close
    // is still attempted.
    if (resultSet != null) {
      try
      {
        resultSet.close();
      }
      catch (Exception ignored) {}
    }
    if (statement != null) {
      try
      {
        statement.close();
      }
      catch (Exception ignored) {}
    }
  }
}
