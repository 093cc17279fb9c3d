package IxriRo;

import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlTable;

/**
 * Moves the qualified columns of a subquery onto the alias that the subquery has in the outer
 * query, for when the subquery's single table is flattened into the outer FROM under that alias
 * (t.a in (SELECT t.a FROM t) AS s becomes s.a). A subquery with joins keeps its own tables, so
 * nothing is moved then.
 */
final class ParentAliasRewriter implements ExpressionNodeRewriter {
    private final SqlTable table;

    public ParentAliasRewriter(SqlTable table) {
        this.table = table;
    }

    @Override
    public boolean canRewrite(SqlExpression expr, SqlExpression parent) {
        SqlQueryStatement query = table.getQuery();
        return expr instanceof SqlGeneralColumn && ((SqlGeneralColumn) expr).getTable() != null && table.getAlias() != null
                && query.getJoins().size() == 0 && !query.isCrossApply();
    }

    @Override
    public SqlExpression rewrite(SqlExpression expr, SqlExpression parent) {
        SqlGeneralColumn col = (SqlGeneralColumn) expr;
        return new SqlColumnBuilder().setColumn(col).setTable(SqlTable.createBuilder(table.getAlias()).build())
                .setAlias(col.hasAlias() ? col.getAlias() : null, col.hasAlias()).build();
    }
}
