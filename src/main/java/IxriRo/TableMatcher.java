/*
 * Contract that decides whether two parsed SQL tables match.
 */
package IxriRo;

import cdata.sql.SqlTable;

interface TableMatcher {
	public boolean matches(SqlTable t1, SqlTable t2);
}
