/*
 * Abstract base for objects that fetch an IResultSet for a JdbcConnection. setQuery and
 * setParameters store the query and its parameters for fetch to use, so they are called before
 * fetch.
 */
package IxriRo;

import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;

abstract public class ResultSetProvider {
	
	protected JdbcConnection owner;
	protected QueryParameterCollection parameters;
	protected SQLQuery query;
	
	public ResultSetProvider(JdbcConnection owner){
		this.owner = owner;
	}
	
	abstract public IResultSet fetch(int dwlId) throws Exception;
	
	public void setParameters(QueryParameterCollection coll) {
		parameters = coll;
	}
	
	public void setQuery(SQLQuery sqe){
		query = sqe;
	}
	
}
