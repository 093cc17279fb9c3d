package IxriRo;

import cdata.sql.SqlQueryStatement;

/**
 * An execution tip on a criteria whose right side is the value list of a sub-query run first:
 * the list came from that sub-query, so LIMIT and OFFSET may still be pushed.
 */
public class SubquerySource {
	private final SqlQueryStatement query;

	public SubquerySource(SqlQueryStatement query) {
		this.query = query;
	}

	public SqlQueryStatement getQuery() {
		return query;
	}
}
