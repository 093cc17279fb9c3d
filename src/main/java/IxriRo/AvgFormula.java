/*
 * Works out the result type of an AVG formula column. The argument type comes from the base class
 * and is either kept or replaced by type 8, whose precision-style attributes are looked up through
 * the connection. The result is computed on the first call and cached on the instance.
 */
package IxriRo;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.ResultDataType;
import cdata.sql.SqlFormulaColumn;

import java.util.List;

public final class AvgFormula extends FunctionFormulaColumn {
  /**
   * Null until the first getResultDataType call; after that, the same object is returned whatever
   * context is passed.
   */
  private ResultDataType cachedType = null;

  public AvgFormula(SqlFormulaColumn column, List<Expression> arguments) {
    super(column, "AVG", arguments);
  }

  @Override
  public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception {
    if(this.cachedType == null) {
      ResultDataType argumentType = super.getResultDataType(context);
      // Decimal, date and time arguments keep their type; everything else averages as type 8.
      int type = -1;
      switch(argumentType.DataType) {
      case 3:
      case 91:
      case 92:
      case 93:
        break;
      default:
        type = 8;
        break;
      }

      if(type == -1) {
        this.cachedType = argumentType;
      } else {
        // The three returned attributes fill, in order, the remaining ResultDataType constructor
        // arguments.
        int[] attributes = DataTypes.getTypeAttributes(context.getConnection(), type, null, null, null, false);
        this.cachedType = new ResultDataType(type, attributes[0], attributes[1], attributes[2]);
      }
    }

    return this.cachedType;
  }
}
