/*
 * Rewrites COUNT(DISTINCT ...) select columns into a single COUNT_DISTINCT formula. It walks both
 * sides of unions recursively and leaves statements that are not queries untouched. Each plain
 * select is first processed by a scope tracker built from this rewriter, its errors, the metadata
 * and the CTE context, and then its column list is changed in place.
 */
package IxriRo;

import cdata.sql.IDataMetadata;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;

import java.util.List;

class CountDistinctRewriter extends BaseStatementRewriter {

	public CountDistinctRewriter(
			BaseStatementRewriter parent,
			List<Exception> errors) {
		super(parent, errors);
	}

	@Override
	public void rewrite(SqlStatement statement,
			IDataMetadata metadata, CteScope context)
			throws Exception {
		
		if (!(statement instanceof SqlQueryStatement)) {
			return;
		}

		// Each branch of a union is rewritten in turn. Nested unions recurse until plain selects
		// are reached, so every select in the tree is visited.
		if (statement instanceof SqlSelectUnionStatement) {
			this.rewrite(
					((SqlSelectUnionStatement) statement)
							.getLeft(),
					metadata, context);
			this.rewrite(
					((SqlSelectUnionStatement) statement)
							.getRight(),
					metadata, context);
		} else {

			SqlSelectStatement select = (SqlSelectStatement) statement;
			// The scope tracker processes the select before any column is replaced.
			ScopeTracker scope = new ScopeTracker(this, this.errors, metadata,
					context);
			scope.process(select);

			if (ColumnUtils
					.isNotEmpty(select.getColumns())) {

				for (int i = 0; i < select.getColumns().size(); i++) {

					SqlColumn column = select.getColumns()
							.get(i);

					// COUNT(DISTINCT x) becomes COUNT_DISTINCT(x)
					if (column instanceof SqlFormulaColumn
							&& StringUtils.equalsIgnoreCase("COUNT",
									column.getColumnName())) {

						SqlFormulaColumn formula = (SqlFormulaColumn) column;
						
						// Only the first argument of COUNT is checked for a DISTINCT wrapper.
						SqlExpression arg = formula.getParameters().get(0);
						
						if (arg instanceof SqlFormulaColumn) {
							
							SqlFormulaColumn param = (SqlFormulaColumn) arg;
							
							if (StringUtils
									.equalsIgnoreCase("DISTINCT",
											param.getColumnName())) {
								// The column is replaced at the same index, so column order and
								// list size stay the same and the loop index stays valid. The
								// alias comes from the COUNT column and the arguments from the
								// inner DISTINCT, e.g. COUNT(DISTINCT a) AS n becomes
								// COUNT_DISTINCT(a) AS n.
								select.getColumns()
										.set(i,
												new SqlFormulaColumn(
														"COUNT_DISTINCT",
														formula
																.getAlias(),
														param
																.getParameters()));
							}
						}
					}
				}
			}
		}
	}
}
