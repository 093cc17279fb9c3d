package IxriRo;

import cdata.sql.IFunctionResolver;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlSelectStatement;

import java.util.List;

/**
 * Slices a SELECT vertically as its SelectStatementMarker says: each slice of columns becomes a
 * nested query of its own, joined back on the primary keys (SelfJoinSlicer).
 */
class SelectSliceResolver extends SelfJoinSlicer {
	private List<SqlCollection<SqlColumn>> slices;

	SelectSliceResolver(DataStore storage, IFunctionResolver functionResolver, QueryPushdownAnalyzer analyzer) {
		super(storage, functionResolver, analyzer);
	}

	@Override
	protected void prepareStatement(SelectStatementMarker marker) {
		slices = marker.getSlices();
	}

	/**
	 * Without slices the query is one slice, which needs no self-join.
	 */
	@Override
	protected void splitSelect(SqlSelectStatement originalQuery, List<SqlCollection<SqlColumn>> columns, List<String> aliases) {
		if (slices == null || slices.isEmpty()) {
			columns.add(originalQuery.getColumns());
			aliases.add(tableAlias(0));
			return;
		}
		for (int i = 0; i < slices.size(); i++) {
			columns.add(slices.get(i));
			aliases.add(tableAlias(i));
		}
	}
}
