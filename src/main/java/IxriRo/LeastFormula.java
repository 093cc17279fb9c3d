package IxriRo;

import cdata.sql.ComparisonType;
import cdata.sql.SqlFormulaColumn;

import java.util.List;

/**
 * LEAST(v1, v2, ...): the smallest argument; NULL when any argument is NULL.
 */
public class LeastFormula extends GreatestFormula {
  public LeastFormula(SqlFormulaColumn column, List<Expression> params) {
    super(column, "LEAST", params, ComparisonType.SMALLER);
  }
}
