package IxriRo;

import cdata.sql.IDataMetadata;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.util.List;

/**
 * Replaces aggregates whose argument is a constant with the constant itself in a grouped query
 * (a group is never empty), and strips table, grouping and ordering from queries that have no real
 * table.
 */
class AggregateRewriter extends BaseStatementRewriter {

	public AggregateRewriter(BaseStatementRewriter parent, List<Exception> errors) {
		super(parent, errors);
	}

	@Override
	public void rewrite(SqlStatement statement, IDataMetadata metadata, CteScope scope) throws Exception {
		if (!(statement instanceof SqlQueryStatement))
			return;
		// Each side of a union is rewritten on its own, recursively.
		if (statement instanceof SqlSelectUnionStatement) {
			rewrite(((SqlSelectUnionStatement) statement).getLeft(), metadata, scope);
			rewrite(((SqlSelectUnionStatement) statement).getRight(), metadata, scope);
			return;
		}
		SqlSelectStatement select = (SqlSelectStatement) statement;
		ScopeTracker tracker = new ScopeTracker(this, errors, metadata, scope);
		tracker.process(select);
		if (!ColumnUtils.isTableless(select) && !StringUtils.isEqual("NO_TABLE_QUERY_TABLE", select.getTableName())) {
			SqlCollection columns = select.getColumns();
			for (int i = 0; i < columns.size(); i++) {
				SqlColumn column = (SqlColumn) columns.get(i);
				// Without GROUP BY the aggregates make the one row, also over no rows (MAX(3) is then
				// NULL, COUNT(DISTINCT 3) 0), so they stay.
				if (column instanceof SqlFormulaColumn && !select.getGroupBy().isEmpty()) {
					SqlFormulaColumn formula = (SqlFormulaColumn) column;
					String name = formula.getColumnName();
					boolean keepAggregate = false;
					// SUM, COUNT_DISTINCT and the spread and concatenating aggregates are never
					// collapsed: SUM(5) over three rows is 15, not 5, and GROUP_CONCAT(5) is 5,5,5.
					if (java.util.Arrays.asList("SUM", "COUNT_DISTINCT", "STDEV", "STDEVP", "STDDEV", "VAR", "VARP", "VARIANCE",
							"GROUP_CONCAT", "STRING_AGG").contains(StringUtils.toUpper(name)))
						keepAggregate = true;
					SqlCollection parameters = formula.getParameters();
					if (StringUtils.isEqual("COUNT", StringUtils.toUpper(name)) || StringUtils.isEqual("COUNT_BIG", StringUtils.toUpper(name))) {
						// This assumes COUNT always has at least one parameter.
						SqlExpression argument = (SqlExpression) parameters.get(0);
						if (argument instanceof SqlFormulaColumn) {
							SqlFormulaColumn distinctFormula = (SqlFormulaColumn) argument;
							Object distinctArgument = distinctFormula.getParameters().get(0);
							// COUNT(DISTINCT constant) is replaced by the constant 1, because a
							// constant that is not NULL has exactly one distinct value in a group.
							if (StringUtils.isEqual("DISTINCT", distinctFormula.getColumnName())
									&& distinctArgument instanceof SqlValueExpression
									&& ((SqlValueExpression) distinctArgument).getValue() != null
									&& !((SqlValueExpression) distinctArgument).getValue().isNull()) {
								SqlValue one = new SqlValue(SqlValueType.NUMBER, "1");
								columns.set(i,
										new SqlConstantColumn(formula.getAlias(), new SqlValueExpression(one)));
								continue;
							}
						}
						// Every other COUNT form is left as is, since its result depends on the
						// row count.
						keepAggregate = true;
					}
					// For example MAX(3) AS m becomes the constant column 3 AS m, because such
					// aggregates return their constant argument unchanged for each group.
					if (!keepAggregate && SqlUtilities.isKnownAggregation(name) && parameters.size() > 0
							&& (parameters.get(0) instanceof SqlValueExpression))
						columns.set(i, new SqlConstantColumn(formula.getAlias(),
								(SqlValueExpression) parameters.get(0)));
				}
			}

		} else {
			// With no table source, the HAVING, GROUP BY and ORDER BY clauses are dropped along
			// with the table list.
			select.setTable(null);
			select.setTables(new SqlCollection<>());
			select.setHavingClause(null);
			select.setGroupByClause(new SqlCollection<>(), false);
			select.setOrderBy(new SqlCollection<>());
		}
	}
}
