package IxriRo;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlQueryStatement;

import java.util.List;

/**
 * A statement that stands for its source SELECT read in parts: the vertical slices of its columns,
 * or (TableRowsStatement) rows given beforehand. QueryPushdownAnalyzer sends it to the select
 * resolvers, SelfJoinSlicer turns the slices into self-joined sub-queries.
 */
public class SelectStatementMarker extends CompoundQueryStatement {
	private final List<SqlCollection<SqlColumn>> slices;

	public SelectStatementMarker(int parts) {
		this.slices = null;
	}

	public SelectStatementMarker(List<SqlCollection<SqlColumn>> slices) {
		this.slices = slices;
	}

	public List<SqlCollection<SqlColumn>> getSlices() {
		return slices;
	}

	public List<SqlQueryStatement> statements() {
		return getStatements();
	}

	public void addStatement(SqlQueryStatement statement) {
		add(statement);
	}

	/**
	 * The SELECT this statement reads in parts; it replaces any earlier one.
	 */
	public void setSource(SqlQueryStatement source) {
		getStatements().clear();
		add(source);
	}

	@Override
	public Object clone() {
		SelectStatementMarker copy = new SelectStatementMarker(slices);
		for (SqlQueryStatement statement : getStatements())
			copy.add((SqlQueryStatement) statement.clone());
		copy.copyFrom(this);
		return copy;
	}
}
