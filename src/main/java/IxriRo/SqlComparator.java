/*
 * Base for deciding how two SQL criteria or values relate. compareExpressions accepts only
 * evaluatable value expressions and passes their values to compareValues, which rejects SQL nulls,
 * infers a shared type code when given -99, and hands off to compareTyped. Each family of types is
 * compared only when its protected flag is set; the flags start false, so until a subclass sets
 * them every comparison gives NOT_COMPARABLE. An exception during the typed comparison also gives
 * NOT_COMPARABLE instead of propagating.
 */
package IxriRo;

import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

public abstract class SqlComparator {
  public enum Ordering {
    LESS, EQUAL, GREATER, NOT_COMPARABLE;
  }
  
  protected boolean caseSensitive = false;
  
  protected boolean compareStrings = false;
  
  protected boolean compareBooleans = false;
  
  protected boolean compareNumbers = false;
  
  protected boolean compareDates = false;

  
  /**
   * Passes -99 as the type and And as the operator; in compareValues, -99 means the type is
   * inferred from the values.
   */
  public boolean matchesAll(SqlCriteria criteria, SqlCriteria other) throws Exception { return matches(criteria, other, -99, SqlLogicalOperator.And); }
  
  public abstract boolean matches(SqlCriteria criteria, SqlCriteria other, int dataType, SqlLogicalOperator operator) throws Exception;
  
  public Ordering compareExpressions(SqlExpression left, SqlExpression right, int dataType) {
    if (!(left instanceof SqlValueExpression) || !(right instanceof SqlValueExpression))
      return Ordering.NOT_COMPARABLE; 
    SqlValueExpression leftValue = (SqlValueExpression)left;
    SqlValueExpression rightValue = (SqlValueExpression)right;
    if (!leftValue.isEvaluatable() || !rightValue.isEvaluatable())
      return Ordering.NOT_COMPARABLE; 
    return compareValues(
        leftValue.evaluate(), rightValue.evaluate(), dataType);
  }
  public Ordering compareValues(SqlValue left, SqlValue right, int dataType) {
    if (left.getValueType() == SqlValueType.NULL || right
      .getValueType() == SqlValueType.NULL)
      return Ordering.NOT_COMPARABLE; 
    if (dataType == -99)
      dataType = commonType(left, right); 
    if (dataType == -99)
      return Ordering.NOT_COMPARABLE; 
    try {
      return compareTyped(left, right, dataType);
    } catch (Exception exception) {
      return Ordering.NOT_COMPARABLE;
    } 
  }
  
  /**
   * Two values share a type only if typeCode gives the same code for both; 91 against 93, or
   * anything against -99, yields -99.
   */
  public int commonType(SqlValue left, SqlValue right) {
    int leftType = typeCode(left);
    if (leftType == -99)
      return -99; 
    int rightType = typeCode(right);
    return (leftType == rightType) ? leftType : -99;
  }
  
  /**
   * Numbers give 3 and booleans 16, a declared data type of 91, 92 or 93 is kept, and any other
   * DATETIME value becomes 93. Everything else maps to -99, so two plain string values are
   * comparable only when the caller supplies the type.
   */
  protected int typeCode(SqlValue value) {
    int dataType;
    SqlValueType sqlValueType = value.getValueType();
    if (sqlValueType == SqlValueType.NUMBER)
      return 3; 
    if (sqlValueType == SqlValueType.BOOLEAN)
      return 16; 
    switch (dataType = value.getDataType()) {
      case 91:
      case 92:
      case 93:
        return dataType;
    } 
    if (sqlValueType == SqlValueType.DATETIME)
      return 93; 
    return -99;
  }
  
  /**
   * Each type code selects the width used for numbers, with codes 3 and 2 compared as decimals.
   * Example with compareNumbers set and code 4: values 7 and 12 compare as ints and give LESS.
   */
  private Ordering compareTyped(SqlValue left, SqlValue right, int dataType) throws Exception {
    if (dataType == 4 || dataType == 5 || dataType == -6) {
      if (this.compareNumbers) {
        int comparison = Integer.valueOf(left.getValueAsInt(0)).compareTo(Integer.valueOf(right.getValueAsInt(0)));
        return toOrdering(comparison);
      } 
    } else if (dataType == -5) {
      if (this.compareNumbers) {
        int comparison = Long.valueOf(left.getValueAsLong(0L)).compareTo(Long.valueOf(right.getValueAsLong(0L)));
        return toOrdering(comparison);
      } 
    } else if (dataType == 8) {
      if (this.compareNumbers) {
        int comparison = Double.valueOf(left.getValueAsDouble(0.0D)).compareTo(Double.valueOf(right.getValueAsDouble(0.0D)));
        return toOrdering(comparison);
      } 
    } else if (dataType == 6) {
      if (this.compareNumbers) {
        int comparison = Float.valueOf(left.getValueAsFloat(0.0F)).compareTo(Float.valueOf(right.getValueAsFloat(0.0F)));
        return toOrdering(comparison);
      } 
    } else if (dataType == 3 || dataType == 2) {
      if (this.compareNumbers) {
        return toOrdering(left.getValueAsDecimal(StringUtils.DEFAULT_DECIMAL).compareTo(right.getValueAsDecimal(StringUtils.DEFAULT_DECIMAL)));
      } 
    } else if (dataType == 93 || dataType == 91 || dataType == 92) {
      // Dates are NOT_COMPARABLE when either side yields a null DateTimeValue.
      if (this.compareDates) {
        DateTimeValue leftDate = left.getValueAsDate(null);
        if (leftDate != null) {
          DateTimeValue rightDate = right.getValueAsDate(null);
          if (rightDate != null) {
            int comparison = leftDate.compareTo(rightDate);
            return toOrdering(comparison);
          } 
        } 
        return Ordering.NOT_COMPARABLE;
      } 
    } else if (dataType == 16) {
      if (this.compareBooleans) {
        boolean leftBool = left.getValueAsBool(false);
        boolean rightBool = right.getValueAsBool(false);
        return toOrdering(Boolean.valueOf(leftBool).compareTo(Boolean.valueOf(rightBool)));
      } 
    } else if (dataType == 1 || dataType == 12 || dataType == -1) {
      // With caseSensitive false, "apple" and "APPLE" compare EQUAL; with it true they follow
      // String.compareTo, where lowercase sorts after uppercase, so the result is GREATER.
      if (this.compareStrings) {
        String leftText = left.getValueAsString(null);
        String rightText = right.getValueAsString(null);
        if (this.caseSensitive)
          return toOrdering(leftText.compareTo(rightText)); 
        return toOrdering(String.CASE_INSENSITIVE_ORDER.compare(leftText, rightText));
      } 
    } 
    return Ordering.NOT_COMPARABLE;
  }
  
  /**
   * Reduces any comparator result to its sign.
   */
  private static Ordering toOrdering(int comparison) {
    if (comparison > 0)
      return Ordering.GREATER; 
    if (comparison < 0)
      return Ordering.LESS; 
    return Ordering.EQUAL;
  }
}
