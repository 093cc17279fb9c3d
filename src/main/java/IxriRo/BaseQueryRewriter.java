package IxriRo;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlExpression;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;

import java.util.Hashtable;

/**
 * The strategy for a query whose HAVING the source can't apply, and the base of the strategies
 * that split a query in two: the inner query (tier 1) goes to the source as a derived table, the
 * outer query evaluates the rest over its rows. Here the grouped query without HAVING, ORDER BY,
 * LIMIT and OFFSET is pushed; HAVING, ORDER BY, LIMIT and OFFSET apply to its rows. Columns the
 * outer clauses read are added to the inner select list under generated aliases.
 */
public class BaseQueryRewriter extends SelectRewriter {
	public BaseQueryRewriter(QueryPushdownAnalyzer analyzer) {
		super(analyzer);
	}

	/**
	 * Whether the inner query may take more than the outer query's columns (the HAVING split
	 * does; a partial ORDER BY push does not).
	 */
	public boolean allowsPushdown() {
		return true;
	}

	@Override
	protected SqlQueryStatement buildStatement(QueryPushdownAnalyzer analyzer, DataStore dataStore) throws Exception {
		return buildPushdownQuery(analyzer, dataStore);
	}

	protected SqlQueryStatement buildPushdownQuery(QueryPushdownAnalyzer ctx, DataStore dataStore) throws Exception {
		SqlStatement statement = ctx.getStatement();
		// Only HAVING is split here: with an unsupported part below it (WHERE, the grouping) the
		// grouped query could not go to the source, and the local engine decomposes the query.
		if (ctx.getMinRank() != cdata.sql.OperationRank.Having
				|| !(statement instanceof SqlSelectStatement) || ((SqlSelectStatement) statement).getHavingClause() == null)
			return null;
		SqlSelectStatement query = (SqlSelectStatement) statement;

		RecursiveSelect inner = new RecursiveSelect(query);
		inner.setHavingClause(null);
		inner.setOrderBy(new SqlCollection<SqlOrderSpec>());
		inner.setLimitExpr(null);
		inner.setOffsetExpr(null);

		RecursiveSelect outer = new RecursiveSelect(query);
		SqlTable outerTable = SqlTable.createNestedQueryBuilder(inner).setAlias(nextAlias(mockPrefix)).build();
		SqlCollection<SqlTable> tables = new SqlCollection<SqlTable>();
		tables.add(outerTable);
		outer.setTables(tables);
		outer.setCriteria(null);
		outer.setHavingClause(null);
		outer.setGroupByClause(new SqlCollection<SqlExpression>(), false);

		SqlCollection<SqlColumn> outerColumns = new SqlCollection<SqlColumn>();
		SqlCollection<SqlColumn> innerColumns = new SqlCollection<SqlColumn>();
		outer.setColumns(outerColumns);
		inner.setColumns(innerColumns);
		if (!processColumns(dataStore, ctx, query.getColumns(), outerTable, outerColumns, innerColumns, null, outer.getRemapColumns()))
			return null;

		// HAVING becomes the outer WHERE, reading the inner columns by their aliases.
		SqlConditionNode having = query.getHavingClause();
		SqlCollection<SqlColumn> havingColumns = new SqlCollection<SqlColumn>();
		collectPushableColumns(having, ctx.getOperations(cdata.sql.OperationRank.Having), havingColumns, ctx, false);
		Hashtable<SqlColumn, SqlColumn> map = buildColumnMap(dataStore, ctx, havingColumns, outerTable, outerColumns, innerColumns, null, outer.getRemapColumns());
		outer.setCriteria((SqlConditionNode) replaceColumns(having, map));

		SqlCollection<SqlOrderSpec> orderBy = new SqlCollection<SqlOrderSpec>();
		for (SqlOrderSpec spec : query.getOrderBy()) {
			SqlCollection<SqlColumn> specColumns = new SqlCollection<SqlColumn>();
			collectPushableColumns(spec.getExpr(), null, specColumns, ctx, false);
			Hashtable<SqlColumn, SqlColumn> specMap = buildColumnMap(dataStore, ctx, specColumns, outerTable, outerColumns, innerColumns, null, outer.getRemapColumns());
			orderBy.add(new SqlOrderSpec(replaceColumns(spec.getExpr(), specMap), spec.getOrder(), spec.isNullsFirst(), spec.hasNulls()));
		}
		outer.setOrderBy(orderBy);

		finalizeColumns(innerColumns, dataStore);
		return outer;
	}

	/**
	 * An inner select list left empty (every item is computed by the outer query) selects all
	 * columns, so the pushed query stays valid.
	 */
	protected static void finalizeColumns(SqlCollection<SqlColumn> innerColumns, DataStore dataStore) {
		if (innerColumns.size() == 0)
			innerColumns.add(new SqlWildcardColumn());
	}
}
