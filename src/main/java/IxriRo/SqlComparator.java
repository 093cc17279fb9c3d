package IxriRo;

import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

/**
 * Orders SQL literal values and decides whether one criteria matches another. A type code of -99
 * means no type is known yet.
 */
public abstract class SqlComparator {
  public enum Ordering {
    LESS, EQUAL, GREATER, NOT_COMPARABLE;
  }
  
  /**
   * All flags start false, so compareTyped returns NOT_COMPARABLE until a subclass enables a
   * category.
   */
  protected boolean caseSensitive = false;
  
  protected boolean compareStrings = false;
  
  protected boolean compareBooleans = false;
  
  protected boolean compareNumbers = false;
  
  protected boolean compareDates = false;

  
  /**
   * Passing -99 lets each value pair infer its own common type.
   */
  public boolean matchesAll(SqlCriteria paramSqlCriteria1, SqlCriteria paramSqlCriteria2) throws Exception { return matches(paramSqlCriteria1, paramSqlCriteria2, -99, SqlLogicalOperator.And); }
  
  public abstract boolean matches(SqlCriteria paramSqlCriteria1, SqlCriteria paramSqlCriteria2, int paramInt, SqlLogicalOperator paramSqlLogicalOperator) throws Exception;
  
  public Ordering compareExpressions(SqlExpression paramSqlExpression1, SqlExpression paramSqlExpression2, int paramInt) {
    if (!(paramSqlExpression1 instanceof SqlValueExpression) || !(paramSqlExpression2 instanceof SqlValueExpression))
      return Ordering.NOT_COMPARABLE; 
    SqlValueExpression sqlValueExpression1 = (SqlValueExpression)paramSqlExpression1;
    SqlValueExpression sqlValueExpression2 = (SqlValueExpression)paramSqlExpression2;
    if (!sqlValueExpression1.isEvaluatable() || !sqlValueExpression2.isEvaluatable())
      return Ordering.NOT_COMPARABLE; 
    return compareValues(
        sqlValueExpression1.evaluate(), sqlValueExpression2.evaluate(), paramInt);
  }
  /**
   * NULL on either side is never comparable. With -99, both values must map to the same typeCode,
   * so a number against a boolean gives NOT_COMPARABLE. Any exception thrown while comparing also
   * gives NOT_COMPARABLE.
   */
  public Ordering compareValues(SqlValue paramSqlValue1, SqlValue paramSqlValue2, int paramInt) {
    if (paramSqlValue1.getValueType() == SqlValueType.NULL || paramSqlValue2
      .getValueType() == SqlValueType.NULL)
      return Ordering.NOT_COMPARABLE; 
    if (paramInt == -99)
      paramInt = commonType(paramSqlValue1, paramSqlValue2); 
    if (paramInt == -99)
      return Ordering.NOT_COMPARABLE; 
    try {
      return compareTyped(paramSqlValue1, paramSqlValue2, paramInt);
    } catch (Exception exception) {
      return Ordering.NOT_COMPARABLE;
    } 
  }
  
  public int commonType(SqlValue paramSqlValue1, SqlValue paramSqlValue2) {
    int i = typeCode(paramSqlValue1);
    if (i == -99)
      return -99; 
    int j = typeCode(paramSqlValue2);
    return (i == j) ? i : -99;
  }
  
  /**
   * Only numbers, booleans and date/time values get a code here. Strings map to -99, so strings
   * are compared only when the caller passes a string code.
   */
  protected int typeCode(SqlValue paramSqlValue) {
    int i;
    SqlValueType sqlValueType = paramSqlValue.getValueType();
    if (sqlValueType == SqlValueType.NUMBER)
      return 3; 
    if (sqlValueType == SqlValueType.BOOLEAN)
      return 16; 
    // A declared data type of 91, 92 or 93 is kept as it is. Other DATETIME values fall back to
    // 93.
    switch (i = paramSqlValue.getDataType()) {
      case 91:
      case 92:
      case 93:
        return i;
    } 
    if (sqlValueType == SqlValueType.DATETIME)
      return 93; 
    return -99;
  }
  
  /**
   * Each type group is compared only when its flag is set. Otherwise, and for any code not listed,
   * the result is NOT_COMPARABLE.
   */
  private Ordering compareTyped(SqlValue paramSqlValue1, SqlValue paramSqlValue2, int paramInt) throws Exception {
    if (paramInt == 4 || paramInt == 5 || paramInt == -6) {
      if (this.compareNumbers) {
        int i = Integer.valueOf(paramSqlValue1.getValueAsInt(0)).compareTo(Integer.valueOf(paramSqlValue2.getValueAsInt(0)));
        return toOrdering(i);
      } 
    } else if (paramInt == -5) {
      if (this.compareNumbers) {
        int i = Long.valueOf(paramSqlValue1.getValueAsLong(0L)).compareTo(Long.valueOf(paramSqlValue2.getValueAsLong(0L)));
        return toOrdering(i);
      } 
    } else if (paramInt == 8) {
      if (this.compareNumbers) {
        int i = Double.valueOf(paramSqlValue1.getValueAsDouble(0.0D)).compareTo(Double.valueOf(paramSqlValue2.getValueAsDouble(0.0D)));
        return toOrdering(i);
      } 
    } else if (paramInt == 6) {
      if (this.compareNumbers) {
        int i = Float.valueOf(paramSqlValue1.getValueAsFloat(0.0F)).compareTo(Float.valueOf(paramSqlValue2.getValueAsFloat(0.0F)));
        return toOrdering(i);
      } 
    } else if (paramInt == 3 || paramInt == 2) {
      if (this.compareNumbers) {
        return toOrdering(paramSqlValue1.getValueAsDecimal(StringUtils.DEFAULT_DECIMAL).compareTo(paramSqlValue2.getValueAsDecimal(StringUtils.DEFAULT_DECIMAL)));
      } 
    } else if (paramInt == 93 || paramInt == 91 || paramInt == 92) {
      if (this.compareDates) {
        // If either value fails to convert to a date, the result is NOT_COMPARABLE.
        DateTimeValue dateTimeValue1 = paramSqlValue1.getValueAsDate(null);
        if (dateTimeValue1 != null) {
          DateTimeValue dateTimeValue2 = paramSqlValue2.getValueAsDate(null);
          if (dateTimeValue2 != null) {
            int i = dateTimeValue1.compareTo(dateTimeValue2);
            return toOrdering(i);
          } 
        } 
        return Ordering.NOT_COMPARABLE;
      } 
    } else if (paramInt == 16) {
      if (this.compareBooleans) {
        boolean bool1 = paramSqlValue1.getValueAsBool(false);
        boolean bool2 = paramSqlValue2.getValueAsBool(false);
        // Boolean order puts false before true.
        return toOrdering(Boolean.valueOf(bool1).compareTo(Boolean.valueOf(bool2)));
      } 
    } else if (paramInt == 1 || paramInt == 12 || paramInt == -1) {
      // A null string on either side throws here, and compareValues turns that into
      // NOT_COMPARABLE.
      if (this.compareStrings) {
        String str1 = paramSqlValue1.getValueAsString(null);
        String str2 = paramSqlValue2.getValueAsString(null);
        if (this.caseSensitive)
          return toOrdering(str1.compareTo(str2)); 
        return toOrdering(String.CASE_INSENSITIVE_ORDER.compare(str1, str2));
      } 
    } 
    return Ordering.NOT_COMPARABLE;
  }
  
  /**
   * Keeps only the sign of a compareTo result, so 7 maps to GREATER.
   */
  private static Ordering toOrdering(int paramInt) {
    if (paramInt > 0)
      return Ordering.GREATER; 
    if (paramInt < 0)
      return Ordering.LESS; 
    return Ordering.EQUAL;
  }
}
