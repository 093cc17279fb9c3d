/*
 * Replaces column references that name an output column of a table's sub-query with that sub-query
 * column, so outer expressions can refer to the sub-query's underlying columns. canRewrite reports
 * whether a column, or any item of an expression list, matches. rewrite performs the substitution.
 */
package IxriRo;

import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlTable;

final class ExpressionColumnResolver implements ExpressionNodeRewriter
{
	private final SqlTable table;

	public ExpressionColumnResolver(SqlTable table)
	{
		this.table = table;
	}


	@Override
	public boolean canRewrite(SqlExpression part, SqlExpression container)
	{
		if (part instanceof SqlGeneralColumn)
		{
			// Matching goes by the sub-query's column aliases, ignoring case.
			return containsQueryColumn(part);
		}
		else if (part instanceof SqlExpressionList)
		{
			SqlExpressionList list = (SqlExpressionList)part;
			SqlExpression[] parts = list.getExprList();

			for (int i = 0; i < parts.length; i++)
			{
				if (containsQueryColumn(parts[i]))
				{
					return true;
				}
			}

			return false;
		}
		return false;
	}


	@Override
	public SqlExpression rewrite(SqlExpression part, SqlExpression container)
	{
		if (part instanceof SqlGeneralColumn)
		{
			return rewriteColumn((SqlGeneralColumn)part, container);
		}
		else if (part instanceof SqlExpressionList)
		{
			SqlExpressionList list = (SqlExpressionList)part;
			SqlExpression[] parts = list.getExprList();

			for (int i = 0; i < parts.length; i++)
			{
				// The list's items are replaced in place and the same list object is returned.
				parts[i] = rewrite(parts[i], container);
			}

			return part;
		}
		return part;
	}


	private boolean containsQueryColumn(SqlExpression part)
	{
		if (part instanceof SqlGeneralColumn)
		{
			SqlGeneralColumn column = (SqlGeneralColumn)part;

			// A qualified column matches only when its qualifier is this table's alias.
			if (column.getTable() != null)
			{
				if (!StringUtils.equalsIgnoreCase(column.getTable().getAlias(), table.getAlias()))
				{
					return false;
				}
			}

			// An unqualified column is checked against every alias in the sub-query, so the first
			// match settles it.
			for (SqlColumn queryColumn : table.getQuery().getColumns())
			{
				if (StringUtils.equalsIgnoreCase(column.getColumnName(),  queryColumn.getAlias()))
				{
					return true;
				}
			}
		}

		return false;
	}


	private SqlExpression rewriteColumn(SqlGeneralColumn column, SqlExpression container)
	{
		SqlColumn queryColumn = null;
		SqlQueryStatement subQuery = table.getQuery();

		// The first column whose alias matches wins; with no match the column is returned
		// unchanged.
		for (SqlColumn column1 : subQuery.getColumns())
		{
			if (StringUtils.equalsIgnoreCase(column.getColumnName(), column1.getAlias()))
			{
				queryColumn = column1;
				break;
			}
		}

		if (null == queryColumn)
		{
			return column;
		}

		// Aliases inside the sub-query column are adjusted against this table before the column is
		// reused.
		SqlColumn rewritten = (SqlColumn)ExpressionRewriter.rewriteExpression(queryColumn, null, new ParentAliasRewriter(table));

		SqlTable tabl;

		if (subQuery.getJoins().size() > 0 || subQuery.isCrossApply())
		{
			// with joins or a cross apply the table of the sub-query's column is used
			tabl = queryColumn.getTable();
		}
		else
		{
			// Without joins, the outer qualifier's alias is kept but pointed at the sub-query's
			// own catalog, schema and name.
			tabl = column.getTable();

			if (tabl != null)
			{
				tabl = SqlTable.createBuilder(
						subQuery.getTable().getCatalog(),
						subQuery.getTable().getSchema(),
						subQuery.getTable().getName()).setAlias(tabl.getAlias()).build();
			}
		}

		// The outer alias is kept only at top level, where there is no containing expression.
		String alias = null != container ? null : column.getAlias();
		return new SqlColumnBuilder().setColumn(rewritten).setTable(tabl).setAlias(alias).build();
	}
}
