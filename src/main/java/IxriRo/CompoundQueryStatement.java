/*
 * Groups several SqlQueryStatement objects into one statement, kept in the order they are added.
 * The compound has no ORDER BY of its own: setOrderBy discards its argument and getOrderBy returns
 * a new empty collection on each call.
 */
package IxriRo;

import cdata.sql.ISqlQueryVisitor;
import cdata.sql.SqlCollection;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlQueryStatement;

import java.util.ArrayList;
import java.util.List;

public abstract class CompoundQueryStatement extends SqlQueryStatement 
{
	private List<SqlQueryStatement> statements = new ArrayList<SqlQueryStatement>();

	protected CompoundQueryStatement() 
	{
		super(null);
	}

	public void add(SqlQueryStatement stmt)
	{
		statements.add(stmt);
	}
	
	public List<SqlQueryStatement> getStatements() 
	{
		return statements;
	}

	@Override
	public void setOrderBy(SqlCollection<SqlOrderSpec> orderBy)
	{
	}

	@Override
	public SqlCollection<SqlOrderSpec> getOrderBy()
	{
		return new SqlCollection<SqlOrderSpec>();
	}
	
	@Override
	public void accept(ISqlQueryVisitor visitor) throws Exception
    {
    	// Visits the members in insertion order and never the compound itself.
    	for (SqlQueryStatement stmt : statements)
    	{
    		stmt.accept(visitor);
        }
    }
}
