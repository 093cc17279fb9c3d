package IxriRo;

import cdata.sql.IFunctionResolver;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlSelectStatement;

import java.util.List;

/**
 * The slicer for a TableRowsStatement (rows given beforehand): its rows are read as a whole, so
 * the select stays one slice and needs no self-join.
 */
class TableRowsSliceResolver extends SelfJoinSlicer {
	TableRowsSliceResolver(DataStore storage, IFunctionResolver functionResolver, QueryPushdownAnalyzer analyzer) {
		super(storage, functionResolver, analyzer);
	}

	@Override
	protected void prepareStatement(SelectStatementMarker marker) {
	}

	@Override
	protected void splitSelect(SqlSelectStatement originalQuery, List<SqlCollection<SqlColumn>> columns, List<String> aliases) {
		columns.add(originalQuery.getColumns());
		aliases.add(tableAlias(0));
	}
}
