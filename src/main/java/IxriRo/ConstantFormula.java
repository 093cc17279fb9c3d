/*
 * Turns a literal SQL value into a formula result. evaluate returns null for a missing or NULL
 * literal. Otherwise it converts the literal's original value to the type reported by
 * getResultDataType, using a number converter for numeric literals and the context's client
 * converter for the rest. getResultDataType works out the type once and caches it in resultType,
 * so later calls ignore the context they are given.
 */
package IxriRo;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IResultSet;
import cdata.sql.IValueConverter;
import cdata.sql.ResultDataType;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueType;

import java.math.BigDecimal;

public final class ConstantFormula
  extends AbstractFormula
{
  private final SqlValue value;
  /**
   * Set by the first getResultDataType call; the shared TRUE instance keeps it across every later
   * use.
   */
  private ResultDataType resultType;
  private IValueConverter numberConverter;
  public static final ConstantFormula TRUE = new ConstantFormula(SqlValue.getTrueValueInstance());
  
  public ConstantFormula(SqlValue value) {
    this.value = value;
  }
  


  @Override
  public Object evaluate(FormulaEvaluationContext context, IResultSet rs)
    throws Exception
  {
    if (this.value == null) {
      return null;
    }
    SqlValueType valueType = this.value.getValueType();
    
    if (SqlValueType.NULL == valueType) {
      return null;
    }
    
    ResultDataType type = getResultDataType(context);
    IValueConverter converter;
    if (valueType == SqlValueType.NUMBER) {
      // Created on first numeric evaluation and reused afterwards.
      if (this.numberConverter == null) {
        this.numberConverter = new NumberValueConverter();
      }
      converter = this.numberConverter;
    } else {
      converter = context.getClientConverter();
    }
    
    return converter.getValueAsObject(this.value.getOriginalValue(), type.DataType, -1, null);
    
  }
  
  @Override
  public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception
  {
    if (this.resultType == null) {
      if (this.value.getResultDataType() == null)
      {

        int dataType = this.value.getDataType();
        String precisionText = null;
        String scaleText = null;
        
        // For type code 3 a precision and scale are passed on. Precision is raised to the scale
        // when it is smaller, so BigDecimal 0.001 (precision 1, scale 3) gives "3" and "3". A
        // string literal sets them only above 15 digits: "12345678901234567.5" gives "18" and "1".
        if (dataType == 3) {
          String text; if ((this.value.getOriginalValue() instanceof String)) {
            text = (String)this.value.getOriginalValue();
            if (!TextUtil.isNullOrEmpty(text)) {
              BigDecimal decimal = context.getClientConverter().getValueAsDecimal(text, new BigDecimal(0));
              int precision = decimal.precision();
              if (precision > 15)
              {
                int scale = decimal.scale();
                precision = precision < scale ? scale : precision;
                precisionText = TextUtil.fromInt(precision);
                scaleText = TextUtil.fromInt(scale);
              }
            }
          }
          else if ((this.value.getOriginalValue() instanceof BigDecimal)) {
            BigDecimal decimal = (BigDecimal)this.value.getOriginalValue();
            int precision = decimal.precision();
            int scale = decimal.scale();
            precision = precision < scale ? scale : precision;
            precisionText = TextUtil.fromInt(precision);
            scaleText = TextUtil.fromInt(scale);
          }
        }
        
        // With null precision and scale texts the three sizes are left to TypeSizeResolver.
        int[] sizes = TypeSizeResolver.resolve(context.getConnection(), dataType, null, precisionText, scaleText, false);
        this.resultType = new ResultDataType(dataType, sizes[0], sizes[1], sizes[2]);
      }
      else {
        this.resultType = this.value.getResultDataType();
      }
    }
    return this.resultType;
  }
  
  @Override
  public boolean isConstant() throws Exception
  {
    return true;
  }
}
