package IxriRo;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;

/**
 * A literal word of the SQL text kept as it is (a date part, a type name ...): its text, VARCHAR.
 */
public class LiteralFormula extends AbstractFormula {
  private final String literal;

  public LiteralFormula(String literal) {
    this.literal = literal;
  }

  @Override
  public Object evaluate(FormulaEvaluationContext context, IResultSet rs) throws Exception {
    return literal;
  }

  @Override
  public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception {
    return new ResultDataType(12, literal == null ? 0 : literal.length(), 0, 0);
  }

  @Override
  public boolean isConstant() throws Exception {
    return true;
  }
}
