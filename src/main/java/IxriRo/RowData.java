/*
 * Holds one row's column metadata and values by reference, plus an optional replicate statement;
 * getValue hands each lookup by name to the ReplicationMode set through setResolver.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlReplicateStatement;

class RowData {
	protected ColumnInfo[] columns;
	protected Object[] values;
	
	private SqlReplicateStatement replicateStatement;
	private ReplicationMode resolver;
	
	public RowData(ColumnInfo[] columns, Object[] values)
	{
		this.columns = columns;
		this.values = values;
	}
	
	public void setReplicateStatement(SqlReplicateStatement replicateStatement)
	{
		this.replicateStatement = replicateStatement;
	}
	
	public SqlReplicateStatement getReplicateStatement()
	{
		return replicateStatement;
	}
	
	public void setResolver(ReplicationMode resolver)
	{
		this.resolver = resolver;
	}
	
	public ColumnInfo[] getColumns()
	{
		return columns;
	}
	
	public Object getValue(String columnName) throws Exception
	{
	    // setResolver must be called first; otherwise resolver is null and this throws
	    // NullPointerException.
	    return resolver.execute(columnName, this);
	}

}
