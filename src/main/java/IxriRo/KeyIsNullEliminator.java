package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.IDataMetadata;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlTable;

/**
 * Replaces IS NULL conditions on non-nullable key columns with a false criteria.
 */
public class KeyIsNullEliminator extends SqlModifier
{
	private IDataMetadata metadata;
	
	public KeyIsNullEliminator( IDataMetadata metadata )
	{
		this.metadata = metadata;
	}

	/* (non-Javadoc)
	 * @see cdata.sql.SqlModifier#modifyCondition(cdata.sql.SqlConditionNode)
	 */
	@Override
	protected SqlConditionNode modifyCondition(SqlConditionNode child) throws Exception
	{
		// Only plain criteria are examined. Other nodes go to the base modifier, which walks them.
		if( child instanceof SqlCriteria )
		{
			SqlCriteria crit = (SqlCriteria)child;
			
			if( crit.getOperator() == ComparisonType.IS )
			{
				// X IS NULL can never match on a key column that cannot be null, so the whole
				// condition becomes FALSE.
				if( crit.getRight().evaluate().isNull() )
				{
					if( crit.getLeft() instanceof SqlGeneralColumn && isNullKeyColumn( (SqlGeneralColumn)crit.getLeft() ) )
						return SqlCriteria.FALSE_CRITERIA;
				}
			}
			
			return child;
		}
		else
			return super.modifyCondition(child);
	}
	
	private boolean isNullKeyColumn( SqlGeneralColumn col )
	{
		String c = col.getColumnName();
		SqlTable t = col.getTable();
		
		// If there is table information available for the column, just use this information.
		if( isKeyColumn( t, c ) )
			return true;
		
		// If there is no table information, or there definitely isn't a key on that table,
		// check to see if there is a key on the table in the statement.
		SqlTable st = currentStatement.getTable();
		
		// Without a statement table there is nothing else to check.
		if( st == null )
			return false;
		
		// If it is the table known to be not a key, just return the previous result.
		if( t != null )
		{
			// The statement table is the column's own table, already found not to be a key, so no
			// second lookup is made.
			if( StringUtils.namesEqual( st.getCatalog(), t.getCatalog() ) && 
				StringUtils.namesEqual( st.getSchema(), t.getSchema() ) &&
				StringUtils.namesEqual( st.getName(), t.getName() ) )
				return false;
		}

		// A key on the table in the statement returns true.
		if( isKeyColumn( st, c ) )
			return true;
		
		return false;
	}
	
	private boolean isKeyColumn( SqlTable t, String colName )
	{
		if( t == null || !t.isSourceTable() )
			return false;
		
		ColumnInfo[] cols = null;
		
		// A failed metadata lookup counts as no columns, so the column is not treated as a key.
		try
		{
			cols = metadata.getColumnMetadata( t.getCatalog(), t.getSchema(), t.getName() );
		}
		catch( Exception e ) { }
		
		if( cols == null || cols.length <= 0 )
			return false;
		
		for( int i = 0; i < cols.length; i++ )
		{
			// The first column whose name matches decides the result. Later duplicates are never
			// checked.
			if( StringUtils.namesEqual( colName, cols[i].getColumnName() ) )
			{
				if( cols[i].getIsKey() && !cols[i].getIsNullable() )
					return true;
				else
					return false;
			}
		}
		
		return false;
	}
}
