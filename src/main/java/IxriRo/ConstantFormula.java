package IxriRo;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IResultSet;
import cdata.sql.IValueConverter;
import cdata.sql.ResultDataType;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueType;

import java.math.BigDecimal;

/**
 * Formula node for a fixed SqlValue. It always reports itself as constant. The number converter
 * and the result type are created on first use and reused after that.
 */
public final class ConstantFormula
  extends AbstractFormula
{
  private final SqlValue value;
  private ResultDataType resultType;
  private IValueConverter numberConverter;
  public static final ConstantFormula TRUE = new ConstantFormula(SqlValue.getTrueValueInstance());
  
  public ConstantFormula(SqlValue paramSqlValue) {
    this.value = paramSqlValue;
  }
  


  /**
   * Returns null for a missing value or SQL NULL. Numbers use a NumberValueConverter; other values
   * use the context's client converter.
   */
  @Override
  public Object evaluate(FormulaEvaluationContext paramFormulaEvaluationContext, IResultSet paramIResultSet)
    throws Exception
  {
    if (this.value == null) {
      return null;
    }
    SqlValueType localSqlValueType = this.value.getValueType();
    
    if (SqlValueType.NULL == localSqlValueType) {
      return null;
    }
    
    ResultDataType localResultDataType = getResultDataType(paramFormulaEvaluationContext);
    IValueConverter localIValueConverter;
    if (localSqlValueType == SqlValueType.NUMBER) {
      if (this.numberConverter == null) {
        this.numberConverter = new NumberValueConverter();
      }
      localIValueConverter = this.numberConverter;
    } else {
      localIValueConverter = paramFormulaEvaluationContext.getClientConverter();
    }
    
    return localIValueConverter.getValueAsObject(this.value.getOriginalValue(), localResultDataType.DataType, -1, null);
    
  }
  
  /**
   * This is computed once, so the context of the first call decides the result type for all later
   * calls.
   */
  @Override
  public ResultDataType getResultDataType(FormulaEvaluationContext paramFormulaEvaluationContext) throws Exception
  {
    if (this.resultType == null) {
      if (this.value.getResultDataType() == null)
      {

        int i = this.value.getDataType();
        Object localObject1 = null;
        String str1 = null;
        
        // A BigDecimal always supplies precision and scale. A string does so only above 15 digits;
        // otherwise both are left null for TypeSizeResolver.
        if (i == 3) {
          String str2; if ((this.value.getOriginalValue() instanceof String)) {
            str2 = (String)this.value.getOriginalValue();
            if (!TextUtil.isNullOrEmpty(str2)) {
              BigDecimal localBigDecimal = paramFormulaEvaluationContext.getClientConverter().getValueAsDecimal(str2, new BigDecimal(0));
              int j = localBigDecimal.precision();
              if (j > 15)
              {
                int k = localBigDecimal.scale();
                // Precision is raised to the scale when the scale is larger. For example, 0.001
                // has precision 1 and scale 3, so precision 3 is passed.
                j = j < k ? k : j;
                localObject1 = TextUtil.fromInt(j);
                str1 = TextUtil.fromInt(k);
              }
            }
          }
          else if ((this.value.getOriginalValue() instanceof BigDecimal)) {
            BigDecimal localBigDecimal2 = (BigDecimal)this.value.getOriginalValue();
            int j = localBigDecimal2.precision();
            int k = localBigDecimal2.scale();
            j = j < k ? k : j;
            localObject1 = TextUtil.fromInt(j);
            str1 = TextUtil.fromInt(k);
          }
        }
        
        int[] arrayOfInt = TypeSizeResolver.resolve(paramFormulaEvaluationContext.getConnection(), i, null, (String)localObject1, str1, false);
        this.resultType = new ResultDataType(i, arrayOfInt[0], arrayOfInt[1], arrayOfInt[2]);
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
