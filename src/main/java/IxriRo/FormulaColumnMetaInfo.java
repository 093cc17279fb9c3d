package IxriRo;

import cdata.sql.SqlBuilder;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlTable;

/**
 * A server-side function of one table: the source computes it in that table's query, and the
 * engine reads its value like a column of the table.
 */
public class FormulaColumnMetaInfo extends TableColumnReference {
  private final SqlFormulaColumn formula;

  public FormulaColumnMetaInfo(SqlFormulaColumn formula, ConditionHolder parent, SqlTable table) {
    super(formula, formula.getAlias() != null ? formula.getAlias() : formula.getColumnName(), parent, table);
    this.formula = formula;
  }

  @Override
  public boolean isServerFunction() {
    return true;
  }

  /** In a WHERE condition the source evaluates it with the pushed condition: the table gives no value for it, and the comparison holds locally. */
  @Override
  public boolean isOptional() {
    return isFilter();
  }

  @Override
  public boolean isDeferred() {
    return isFilter();
  }

  @Override
  public StringBuilder appendTo(StringBuilder sb) throws Exception {
    return sb.append(SqlBuilder.createBuilder().buildExpr(formula));
  }

  @Override
  protected FormulaColumnMetaInfo copyNode() throws Exception {
    return new FormulaColumnMetaInfo(formula, getParent(), getTable());
  }
}
