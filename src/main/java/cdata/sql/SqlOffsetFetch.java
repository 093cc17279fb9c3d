/*
 * Holds an OFFSET expression with its ROWS flag, plus an optional FETCH part that is added
 * afterwards.
 */
package cdata.sql;

public final class SqlOffsetFetch
{
	private SqlExpression offsetExpr;
	private SqlExpression fetchExpr;
	private boolean offsetRows;
	private boolean fetchFirst;
	private boolean fetchRows;

	public SqlOffsetFetch(SqlExpression offsetExpr, boolean offsetRows)
	{
		this.offsetExpr = offsetExpr;
		this.offsetRows = offsetRows;
	}

	/**
	 * The fetch expression and its FIRST and ROWS flags stay null and false until this is called,
	 * and all three are set together.
	 */
	public void setFetchExpr(SqlExpression fetchExpr, boolean fetchFirst, boolean fetchRows)
	{
		this.fetchExpr = fetchExpr;
		this.fetchFirst = fetchFirst;
		this.fetchRows = fetchRows;
	}

	public boolean getOffsetRows()
	{
		return offsetRows;
	}
	
	public boolean getFetchRows()
	{
		return fetchRows;
	}

	public SqlExpression getFetchExpr()
	{
		return fetchExpr;
	}

	public SqlExpression getOffsetExpr()
	{
		return offsetExpr;
	}

	public boolean getFetchFirst()
	{
		return fetchFirst;
	}

}
