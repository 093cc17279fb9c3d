/*
 * Statement for SQL that is not supported; executing it always throws a driver error with code
 * 393220 that quotes the original statement.
 */
package IxriRo;

import cdata.sql.IResultSet;

final class UnsupportedQuery extends PagedStatement {
	@Override
	protected IResultSet executeStatement() throws Exception {
		throw DriverErrors.toDriverException(SqlErrors.errorBuilder(
				"The SQL statement '{0}' is not supported.", parser.getOriginal())
				.withCode(393220).buildDefaults());
	}
}
