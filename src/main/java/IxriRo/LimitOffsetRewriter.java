/*
 * Post-processes the base select rewrite so that, when an offset applies, the inner query fetches
 * enough rows for the outer offset to skip.
 */
package IxriRo;

import cdata.sql.OperationRank;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;

import java.sql.Types;

public class LimitOffsetRewriter extends BaseSelectRewriter 
{
	public LimitOffsetRewriter(QueryPushdownAnalyzer analyzer)
	{
        super(analyzer);
	}

	@Override
	protected SqlQueryStatement rewrite(QueryPushdownAnalyzer analyzer, DataStore connection) throws Exception
	{
		SqlSelectStatement select = (SqlSelectStatement)super.rewrite(analyzer, connection);

		if (select == null)
			return null;

		// This applies only when the limit is a literal value and the analyzer returns null for
		// Limit operations.
		boolean offsetSupported = select.getLimitExpr() instanceof SqlValueExpression && analyzer.getOperations(OperationRank.Limit) == null;

		if (offsetSupported)
		{
			int offset = select.getOffset();
			int limit = select.getLimit();
			
			if (limit > -1 && offset > 0)
			{
				// The inner query has to return offset + limit rows
				limit = limit + offset;

				// For LIMIT 10 OFFSET 20 the inner query gets a limit of 30, while the outer
				// statement keeps its own limit and offset unchanged.
				SqlValueExpression expr = new SqlValueExpression(new SqlValue(Types.INTEGER, limit, null));

				SqlSelectStatement querySelect = (SqlSelectStatement)select.getTable().getQuery();
				querySelect.setLimitExpr(expr);
			}
		}

		return select;
	}
	
}
