package IxriRo;

import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;

/**
 * The strategy for a query whose LIMIT the source can't apply: the query without LIMIT and OFFSET
 * goes to the source as a derived table, and the outer query takes its rows with the LIMIT and
 * OFFSET applied locally (SELECT alias.* FROM (query) alias LIMIT n OFFSET m).
 */
public class BaseSelectRewriter extends PushdownStrategy {
	public BaseSelectRewriter(QueryPushdownAnalyzer analyzer) {
		super(analyzer);
	}

	@Override
	protected SqlQueryStatement buildStatement(QueryPushdownAnalyzer analyzer, DataStore dataStore) throws Exception {
		return rewrite(analyzer, dataStore);
	}

	/**
	 * Returns the outer query; its table's query is the inner one. Null for anything but a SELECT
	 * with a LIMIT or OFFSET.
	 */
	protected SqlQueryStatement rewrite(QueryPushdownAnalyzer analyzer, DataStore dataStore) throws Exception {
		SqlStatement statement = analyzer.getStatement();
		if (!(statement instanceof SqlSelectStatement))
			return null;
		SqlSelectStatement query = (SqlSelectStatement) statement;
		if (query.getLimitExpr() == null && query.getOffsetExpr() == null)
			return null;
		RecursiveSelect inner = new RecursiveSelect(query);
		inner.setLimitExpr(null);
		inner.setOffsetExpr(null);
		SqlSelectStatement wrapped = wrapAsNestedQuery(inner, nextAlias(mockPrefix), query.getLimitExpr());
		RecursiveSelect outer = new RecursiveSelect(wrapped);
		outer.setOffsetExpr(query.getOffsetExpr());
		return outer;
	}
}
