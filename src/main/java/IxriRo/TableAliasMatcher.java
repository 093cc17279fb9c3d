/*
 * Rebuilds tables during table matching: join parts are rejected by accept, unwind always agrees,
 * and create copies only catalog, schema, name and alias.
 */
package IxriRo;

import cdata.sql.ITableMatch;
import cdata.sql.SqlTable;
import cdata.sql.TablePartType;

final class TableAliasMatcher implements ITableMatch
{
	/**
	 *
	 * @see ITableMatch#create(SqlTable, TablePartType)
	 */
	public SqlTable create(SqlTable tabl, TablePartType part)
	{
		// Only table-valued-function parts also carry their function over to the new table.
		if (TablePartType.TVF == part)
		{
			return SqlTable.createBuilder(tabl.getCatalog(), tabl.getSchema(), tabl.getName())
			.setTableValueFunction(tabl.getTableValueFunction()).setAlias(tabl.getAlias()).build();
		}
		else
		{
			return SqlTable.createBuilder(tabl.getCatalog(), tabl.getSchema(), tabl.getName())
			.setAlias(tabl.getAlias()).build();
		}
	}


	public boolean accept(SqlTable tabl, TablePartType part)
	{
		return part != TablePartType.JoinPart;
	}


	public boolean unwind(SqlTable tabl, TablePartType part)
	{
		return true;
	}
}
