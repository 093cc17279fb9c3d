package IxriRo;

import cdata.sql.DataStatementStateStore;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;

import java.util.Hashtable;

/**
 * The plain IDataStatement: a query on a connection, with its parameters, timeout, pass-through
 * flag and context variables. When a JDBC statement of the driver made it, that statement is its
 * inner (base) statement.
 */
public class StatementWrapper implements IDataStatement {
  private final IDataConnection connection;
  private final Object innerStatement;
  private SQLQuery query;
  private QueryParameterCollection parameters;
  private int timeout;
  private boolean passThrough;
  private final Hashtable<String, String> contextVariables = new Hashtable<>();
  private final DataStatementStateStore stateStore = new DataStatementStateStore(null);

  public StatementWrapper(IDataConnection connection, SQLQuery query) {
    this(connection, query, null);
  }

  public StatementWrapper(IDataConnection connection, SQLQuery query, Object innerStatement) {
    this.connection = connection;
    this.query = query;
    this.innerStatement = innerStatement;
  }

  /** The driver's JDBC statement (a BaseStatement) this one runs for, or null. */
  @SuppressWarnings("unchecked")
  public <T> T getInnerStatement() {
    return (T) innerStatement;
  }

  public <T> T getBaseStatement() {
    return getInnerStatement();
  }

  @Override
  public IDataConnection getConnection() {
    return connection;
  }

  @Override
  public String getUserStatementId() {
    return null;
  }

  @Override
  public SQLQuery getQuery() {
    return query;
  }

  @Override
  public void setQuery(SQLQuery query) {
    this.query = query;
  }

  @Override
  public QueryParameterCollection getQueryParameters() {
    return parameters;
  }

  @Override
  public void setQueryParameters(QueryParameterCollection parameters) {
    this.parameters = parameters;
  }

  @Override
  public void close() {
  }

  @Override
  public int getTimeout() {
    return timeout;
  }

  @Override
  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  @Override
  public boolean getQueryPassThrough() {
    return passThrough;
  }

  @Override
  public void setQueryPassThrough(boolean passThrough) {
    this.passThrough = passThrough;
  }

  /** A wrapper is its own original statement. */
  @Override
  public IDataStatement getOriginalStatement() {
    return this;
  }

  @Override
  public String[] getContextVariableNames() {
    return contextVariables.keySet().toArray(new String[0]);
  }

  @Override
  public String getContextVariableValue(String name) {
    return name == null ? null : contextVariables.get(name);
  }

  @Override
  public void setContextVariable(String name, String value) {
    if (value == null) contextVariables.remove(name);
    else contextVariables.put(name, value);
  }

  @Override
  public DataStatementStateStore getStateStore() {
    return stateStore;
  }
}
