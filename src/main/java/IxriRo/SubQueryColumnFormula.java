/*
 * Works out the result type of a scalar subquery column. When the subquery selects exactly one
 * column, the type comes from the evaluation context's metadata for that column if it exists.
 * Otherwise it comes from running a copy of the subquery that can return no rows and reading its
 * column metadata. The answer is kept in result for later calls.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;
import cdata.sql.SQLQuery;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlSubQueryExpression;

public final class SubQueryColumnFormula extends ColumnFormula
{

	public SubQueryColumnFormula(SqlSubQueryColumn column)
	{
		super(column);
	}

	@Override
	public final ResultDataType getResultDataType(FormulaEvaluationContext evalContext) throws Exception
	{
		//  The result is computed once and cached
		if (result == null)
		{
			SqlQueryStatement query = ((SqlSubQueryExpression) subQueryColumn.getExpr()).getQuery();
			SqlCollection columnsCollection = query.getColumns();

			// With zero or several columns nothing is computed and null is returned, so later
			// calls repeat the check.
			if (columnsCollection.size() == 1)
			{
				Object expr = columnsCollection.get(0);

				// If the context has no metadata for the column, the subquery's column metadata is
				// fetched: its only column is the subquery's value.
				if (evalContext.getMetadata((SqlColumn)expr) == null)
				{
					JdbcConnection connection = (JdbcConnection)evalContext.getConnection();
					ColumnInfo[] metadata = fetchMetadata(query, connection);
					return result = new ResultDataType(metadata[0].getDataType(), metadata[0].getColumnSize(), metadata[0].getPrecision(), metadata[0].getScale());
				}

				ExpressionConverter conv = new ExpressionConverter();
				result = conv.convert((SqlColumn)expr).getResultDataType(evalContext);
			}
		}

		return result;
	}

	private static ColumnInfo[] fetchMetadata(SqlQueryStatement query, JdbcConnection connection) throws Exception
	{
		//  Add a FALSE condition so that only the metadata is returned
		SqlQueryStatement newQuery = (SqlQueryStatement)query.clone();
		// The condition is added to a clone, so the caller's subquery is left unchanged.
		newQuery.addCondition(SqlCriteria.FALSE_CRITERIA);

		IResultSet results = null;

		try
		{
			StatementWrapper beforeParameters = new StatementWrapper(connection, new SQLQuery(new SqlParser(newQuery), 1));
			results = connection.getSecondaryDataAccess().executeQuery(beforeParameters, null, 2);

			// The metadata is read before the finally block closes the result set, and that block
			// also runs if execution or reading the metadata throws.
			return results.getMetadata();
		}
        finally
		{
            if (results != null)
			{
                results.close();
			}
        }
	}
}
