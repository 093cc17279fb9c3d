package IxriRo;

import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.ProxyIDataAccess;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

/**
 * Runs the table-valued functions that the driver answers itself: SELECT ... FROM ExecSP('proc',
 * args...) calls the procedure through ExecSpQuery. Everything else goes to the access behind it.
 */
public class LocalFunctionAccess extends ProxyIDataAccess {
  public static final String EXEC_SP = "ExecSP";

  private final EngineConnectionContext connection;

  public LocalFunctionAccess(EngineConnectionContext connection, IDataAccess next) {
    super(connection, next);
    this.connection = connection;
  }

  /** Whether the function table is one that the driver runs itself. */
  public static boolean supports(SqlTable table) {
    return table != null && table.getTableValueFunction() != null && StringUtils.equalsIgnoreCase(EXEC_SP, table.getName());
  }

  @Override
  public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection parameters, int fetchPolicy) throws Exception {
    SqlStatement stmt = statement.getQuery().getQuery().getStatement();
    if (stmt == null || !supports(stmt.getTable())) {
      return super.executeQuery(statement, parameters, fetchPolicy);
    }
    ExecSpQuery query = new ExecSpQuery(connection.getSession());
    query.setQuery(statement.getQuery());
    query.setParameters(parameters);
    return query.fetch(fetchPolicy);
  }
}
