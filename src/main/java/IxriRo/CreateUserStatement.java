/*
 * Renders a CREATE USER command as SQL text, such as CREATE USER IF NOT EXISTS u1 IDENTIFIED BY
 * '*****'; any other statement type yields an empty string.
 */
package IxriRo;

final class CreateUserStatement
	extends StatementFormatter
{
	@Override
	public String format()
	{
		if(!(statement instanceof CreateUserCommand)) return "";
		StringBuilder sb = new StringBuilder();
		CreateUserCommand cus = (CreateUserCommand)statement;
		sb.append("CREATE USER ");
		if(cus.isIfNotExists())
			sb.append("IF NOT EXISTS ");
		sb.append(cus.getUserName());
		// the password is never written out
		sb.append(" IDENTIFIED BY '*****'");
		return sb.toString();
	}
}
