/*
 * Rewrites a CURTIME call with no arguments into CURRENT_TIME by renaming the function and keeping
 * its empty parameter list. A call that has arguments is returned as the same formula object.
 * matchesFunction decides which formulas reach this mapper.
 */
package IxriRo;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;

class CurTimeFunction extends BaseFormulaMapper implements FormulaMapper {
  private static final String functionName = "CURTIME";

  public CurTimeFunction() {
  }

  @Override
  public SqlExpression rewriteFormula(SqlColumn formula) throws Exception {
    SqlCollection parameters = ((SqlFormulaColumn) formula).getParameters();
    if (parameters.size() == 0) {
      return renameFunction("CURRENT_TIME", parameters, (SqlFormulaColumn) formula);
    } else {
      return formula;
    }
  }

  @Override
  public boolean matchesFunction(SqlColumn formula) {
    return isFunction(functionName, formula);
  }
}
