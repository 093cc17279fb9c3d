/*
 * Handles local view statements. validate adds a permission check (4096) when passthrough is
 * allowed, naming CREATE, ALTER or DROP LOCAL VIEW from the parser. executeQuery builds a query
 * from the parser and runs it through the data access.
 */
package IxriRo;

import cdata.sql.IDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.SQLQuery;

class LocalViewStatement extends MetaResultSetBase
{
	@Override
	public void validate()
		throws Exception
	{
		super.validate();

		if (passthroughAllowed)
		{
			// Stays "Unknown" when no case matches. A DROP counts only when its target type is
			// LOCAL VIEW, compared without regard to case.
			String permissionString = "Unknown";
			
			if (parser.getCreateView() != null)
			{
				permissionString = "CREATE LOCAL VIEW";
			}
			else
			if (parser.getAlterView() != null)
			{
				permissionString = "ALTER LOCAL VIEW";
			}
			else if (parser.getDrop() != null && StringUtils.equalsIgnoreCase(parser.getDrop().dropTargetType(), "LOCAL VIEW"))
			{
				permissionString = "DROP LOCAL VIEW";
			}

			checkPermission(4096, permissionString);
		}
	}

	@Override
	public IResultSet executeQuery()	
		throws Exception
	{
		SQLQuery query = new SQLQuery(parser, options, null, null);
		IDataAccess def = getDataAccess();
		statement = def.createStatement(query);
		return def.executeQuery(statement, parameters, mode);
	}
}
