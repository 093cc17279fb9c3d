/*
 * Rewrites a STDDEV formula column, matched in any letter case, into a STDEV formula that keeps
 * the same parameters and alias.
 */
package IxriRo;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;

final class StddevColumnRewriter implements ColumnRewriter {
	@Override
	public SqlExpression rewrite(SqlColumn col) throws Exception {
		// The cast assumes matches returned true for this column; any other column type throws
		// ClassCastException.
		SqlFormulaColumn recallColumn = (SqlFormulaColumn) col;
		SqlCollection params = new SqlCollection();
		for (SqlExpression param : recallColumn.getParameters()) {
			params.add(param);
		}

		return new SqlFormulaColumn("STDEV", recallColumn.getAlias(), params);
	}

	@Override
	public boolean matches(SqlColumn col) {
		return col instanceof SqlFormulaColumn && StringUtils.equalsIgnoreCase("STDDEV", col.getColumnName());
	}
}
