package IxriRo;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;

final class IifRewriter implements ColumnRewriter {
    private static final String IIF_NAME = "IIF";

    @Override
    public SqlExpression rewrite(SqlColumn col) throws Exception {

        // Columns not named IIF come back unchanged.
        if (!StringUtils.equalsIgnoreCase(IIF_NAME, col.getColumnName())) {
            return col;
        }

        // Relies on matches having passed. The cast and the three get calls need a formula
        // column with three parameters.
        SqlFormulaColumn column = (SqlFormulaColumn) col;

        // IIF(c, a, b) becomes CASE with the parameters [null, c, a, b].
        SqlCollection parameters = new SqlCollection<>();

        parameters.add(null);  // empty slot ahead of the three IIF arguments
        parameters.add(column.getParameters().get(0));
        parameters.add(column.getParameters().get(1));
        parameters.add(column.getParameters().get(2));

        // preserve alias
        return col.hasAlias() ? new SqlFormulaColumn("CASE", column.getAlias(), parameters) :
                new SqlFormulaColumn("CASE", parameters);
    }

    @Override
    public boolean matches(SqlColumn column) {

        if (!(column instanceof SqlFormulaColumn)) {
            return false;
        }

        SqlFormulaColumn formulaColumn = (SqlFormulaColumn) column;

        // Needs exactly three arguments. The name is matched ignoring case.
        return (StringUtils.equalsIgnoreCase(IIF_NAME, formulaColumn.getColumnName()) && 3 == formulaColumn.getParameters().size());
    }


}
