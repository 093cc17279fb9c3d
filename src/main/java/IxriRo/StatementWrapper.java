package IxriRo;

import cdata.sql.DataStatementStateStore;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** The plain statement of the data access chain: a query on a connection, with its settings. */
public class StatementWrapper implements IDataStatement {
	private static final AtomicLong ids = new AtomicLong();
	private final IDataConnection connection;
	private final String userStatementId = String.valueOf(ids.incrementAndGet());
	private final DataStatementStateStore stateStore = new DataStatementStateStore(null);
	private final Map<String, String> contextVariables = new LinkedHashMap<>();
	private SQLQuery query;
	private QueryParameterCollection parameters;
	private int timeout;
	private boolean passThrough;
	private Object owner;

	public StatementWrapper(IDataConnection connection, SQLQuery query) {
		this.connection = connection;
		this.query = query;
	}

	public IDataConnection getConnection() { return connection; }
	public String getUserStatementId() { return userStatementId; }
	public SQLQuery getQuery() { return query; }
	public void setQuery(SQLQuery query) { this.query = query; }
	public QueryParameterCollection getQueryParameters() { return parameters; }
	public void setQueryParameters(QueryParameterCollection parameters) { this.parameters = parameters; }
	public void close() throws Exception { }
	public int getTimeout() { return timeout; }
	public void setTimeout(int timeout) { this.timeout = timeout; }
	public boolean getQueryPassThrough() { return passThrough; }
	public void setQueryPassThrough(boolean passThrough) { this.passThrough = passThrough; }
	public IDataStatement getOriginalStatement() { return this; }
	public String[] getContextVariableNames() { return contextVariables.keySet().toArray(new String[0]); }
	public String getContextVariableValue(String name) { return contextVariables.get(name); }
	public void setContextVariable(String name, String value) { contextVariables.put(name, value); }
	public DataStatementStateStore getStateStore() { return stateStore; }
	/**
	 * The engine statement (a ProcedureQuery, ...) this data statement runs for, or null; the caller
	 * names its type (BaseStatement), so that this class stays out of the statement engine's build.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getInnerStatement() { return (T) owner; }
	public void setOwner(Object owner) { this.owner = owner; }
}
