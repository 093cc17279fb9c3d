package IxriRo;

import cdata.sql.SqlBuilder;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlTable;

/**
 * A server-side function of one table: the source computes it in that table's query, and the
 * engine reads its value like a column of the table.
 */
public class FormulaColumnMetaInfo extends ColumnReference {
  private final SqlFormulaColumn formula;

  public FormulaColumnMetaInfo(SqlFormulaColumn formula, ConditionHolder parent, SqlTable table) {
    super(formula, formula.getAlias() != null ? formula.getAlias() : formula.getColumnName(), parent, table);
    this.formula = formula;
  }

  @Override
  public boolean isServerFunction() {
    return true;
  }

  @Override
  public StringBuilder appendTo(StringBuilder sb) throws Exception {
    return sb.append(SqlBuilder.createBuilder().buildExpr(formula));
  }

  @Override
  protected ColumnReference copyNode() throws Exception {
    return new FormulaColumnMetaInfo(formula, getParent(), getTable());
  }
}
