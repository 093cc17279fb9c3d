package cdata.sql;

/**
 * A statement on its way down the data access chain: its query, parameters, settings and state.
 */
public interface IDataStatement {
	IDataConnection getConnection();

	String getUserStatementId();

	SQLQuery getQuery();

	void setQuery(SQLQuery query);

	QueryParameterCollection getQueryParameters();

	void setQueryParameters(QueryParameterCollection parameters);

	void close() throws Exception;

	int getTimeout();

	void setTimeout(int timeout);

	boolean getQueryPassThrough();

	void setQueryPassThrough(boolean passThrough);

	IDataStatement getOriginalStatement();

	String[] getContextVariableNames();

	String getContextVariableValue(String name);

	void setContextVariable(String name, String value);

	DataStatementStateStore getStateStore();
}
