package IxriRo;

import cdata.sql.SqlTable;

/**
 * An execution tip on a table: two aliases of the table that the source links (rows of one are
 * rows of the other), so joins between them can be answered as one. QueryPushdownAnalyzer
 * registers it for the table it was found on.
 */
public class LinkedAliases {
	private final String leftAlias;
	private final String rightAlias;
	private SqlTable table;

	public LinkedAliases(String leftAlias, String rightAlias) {
		this.leftAlias = leftAlias;
		this.rightAlias = rightAlias;
	}

	public String getLeftAlias() {
		return leftAlias;
	}

	public String getRightAlias() {
		return rightAlias;
	}

	public SqlTable getTable() {
		return table;
	}

	public void setTable(SqlTable table) {
		this.table = table;
	}
}
