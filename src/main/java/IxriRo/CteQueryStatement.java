package IxriRo;

import cdata.sql.Dialect;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectUnionStatement;

/**
 * The query of a common table expression read as a table: its anchor query joined by UNION to the
 * rest, which reads the CTE itself when the CTE is recursive.
 */
public class CteQueryStatement extends SqlSelectUnionStatement {
	private final String cteName;
	private final boolean recursive;

	public CteQueryStatement(String cteName, boolean recursive, SqlQueryStatement anchor, SqlQueryStatement rest, String unionType, Dialect dialect) {
		super(anchor, rest, unionType, dialect);
		this.cteName = cteName;
		this.recursive = recursive;
	}

	public String getCteName() {
		return cteName;
	}

	public boolean isRecursive() {
		return recursive;
	}

	@Override
	public Object clone() {
		CteQueryStatement copy = new CteQueryStatement(cteName, recursive, (SqlQueryStatement) getLeft().clone(),
				(SqlQueryStatement) getRight().clone(), getUnionType(), getDialectProcessor());
		copy.copyFrom(this);
		return copy;
	}
}
