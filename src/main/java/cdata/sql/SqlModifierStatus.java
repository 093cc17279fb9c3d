/*
 * Immutable pair of the statement and clause that a modifier restores after visiting a nested
 * statement.
 */
package cdata.sql;

public class SqlModifierStatus
{
	public final CLAUSE_TYPE Clause;
	public final SqlStatement Statement;

	public SqlModifierStatus(SqlStatement statement, CLAUSE_TYPE clause)
	{
		Statement = statement;
		Clause = clause;
	}
}
