/*
 * A select-list column whose value is an SqlOperationExpression; a given alias serves as both
 * column name and alias, and evaluation delegates to the expression.
 */
package cdata.sql;

public final class SqlOperationColumn extends SqlColumn implements ISqlElement
{
	private final SqlOperationExpression expr;

	public SqlOperationColumn(SqlOperationExpression expr)
	{
		super(null, null, false);
		this.expr = expr;
	}

	public SqlOperationColumn(String alias, SqlOperationExpression expr)
	{
		// The alias counts as explicit whenever it is non-null.
		super(alias, alias, alias != null);
		this.expr = expr;
	}

	public SqlOperationColumn(String alias, SqlOperationExpression expr, boolean aliasWasExplicit)
	{
		super(alias, alias, aliasWasExplicit);
		this.expr = expr;
	}

	@Override
	public SqlExpression getExpr()
	{
		return expr;
	}

	@Override
	public boolean equals(String column)
	{
		// Always false, so this column never matches a name.
		return false;
	}

	@Override
	public boolean isEvaluatable()
	{
		return expr != null && expr.isEvaluatable();
	}

	/**
	 * Evaluates the operation and returns a value.
	 */

	@Override
	public SqlValue evaluate()
	{
		// When the expression is missing or not evaluatable, the SQL null value is returned
		// instead.
		if (this.isEvaluatable())
			return expr.evaluate();
		else
			return SqlValue.getNullValueInstance();
	}
	
	@Override
	public Object clone()
	{
		// Passes the column name as the alias and keeps the original's explicit-alias flag, then
		// copyFrom copies the base state.
		SqlOperationColumn clone = new SqlOperationColumn(getColumnName(), expr, hasAlias());
		clone.copyFrom(this);
		return clone;
	}

}
