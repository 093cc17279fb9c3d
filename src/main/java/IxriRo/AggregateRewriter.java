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
 * Replaces aggregates whose argument is a constant with the constant itself, and strips table,
 * grouping and ordering from queries that have no real table.
 */
class AggregateRewriter extends BaseStatementRewriter {

	public AggregateRewriter(BaseStatementRewriter parent, List<Exception> errors) {
		super(parent, errors);
	}

	@Override
	public void rewrite(SqlStatement sqlstatement, IDataMetadata idatametadata, CteScope querycontext2) throws Exception {
		if (!(sqlstatement instanceof SqlQueryStatement))
			return;
		// Each side of a union is rewritten on its own, recursively.
		if (sqlstatement instanceof SqlSelectUnionStatement) {
			rewrite(((SqlSelectUnionStatement) sqlstatement).getLeft(), idatametadata, querycontext2);
			rewrite(((SqlSelectUnionStatement) sqlstatement).getRight(), idatametadata, querycontext2);
			return;
		}
		SqlSelectStatement sqlselectstatement = (SqlSelectStatement) sqlstatement;
		ScopeTracker scopetracker = new ScopeTracker(this, errors, idatametadata, querycontext2);
		scopetracker.process(sqlselectstatement);
		if (!ColumnUtils.isTableless(sqlselectstatement) && !StringUtils.isEqual("NO_TABLE_QUERY_TABLE", sqlselectstatement.getTableName())) {
			SqlCollection sqlcollection = sqlselectstatement.getColumns();
			for (int i = 0; i < sqlcollection.size(); i++) {
				SqlColumn sqlcolumn = (SqlColumn) sqlcollection.get(i);
				if (sqlcolumn instanceof SqlFormulaColumn) {
					SqlFormulaColumn sqlformulacolumn = (SqlFormulaColumn) sqlcolumn;
					String s = sqlformulacolumn.getColumnName();
					boolean flag = false;
					// SUM is never collapsed: SUM(5) over three rows is 15, not 5.
					if (StringUtils.isEqual("SUM", StringUtils.toUpper(s)))
						flag = true;
					SqlCollection sqlcollection1 = sqlformulacolumn.getParameters();
					if (StringUtils.isEqual("COUNT", StringUtils.toUpper(s)) || StringUtils.isEqual("COUNT_BIG", StringUtils.toUpper(s))) {
						// This assumes COUNT always has at least one parameter.
						SqlExpression sqlexpression = (SqlExpression) sqlcollection1.get(0);
						if (sqlexpression instanceof SqlFormulaColumn) {
							SqlFormulaColumn sqlformulacolumn1 = (SqlFormulaColumn) sqlexpression;
							// COUNT(DISTINCT constant) is replaced by the constant 1, because a
							// constant has exactly one distinct value.
							if (StringUtils.isEqual("DISTINCT", sqlformulacolumn1.getColumnName())
									&& sqlformulacolumn1.getParameters().get(0) instanceof SqlValueExpression) {
								SqlValue sqlvalue = new SqlValue(SqlValueType.NUMBER, "1");
								sqlcollection.set(i,
										new SqlConstantColumn(sqlformulacolumn.getAlias(), new SqlValueExpression(sqlvalue)));
								continue;
							}
						}
						// Every other COUNT form is left as is, since its result depends on the
						// row count.
						flag = true;
					}
					// For example MAX(3) AS m becomes the constant column 3 AS m, because such
					// aggregates return their constant argument unchanged.
					if (!flag && SqlUtilities.isKnownAggragation(s) && sqlcollection1.size() > 0
							&& (sqlcollection1.get(0) instanceof SqlValueExpression))
						sqlcollection.set(i, new SqlConstantColumn(sqlformulacolumn.getAlias(),
								(SqlValueExpression) sqlcollection1.get(0)));
				}
			}

		} else {
			// With no table source, the HAVING, GROUP BY and ORDER BY clauses are dropped along
			// with the table list.
			sqlselectstatement.setTable(null);
			sqlselectstatement.setTables(new SqlCollection<>());
			sqlselectstatement.setHavingClause(null);
			sqlselectstatement.setGroupByClause(new SqlCollection<>(), false);
			sqlselectstatement.setOrderBy(new SqlCollection<>());
		}
	}
}
