package IxriRo;

import cdata.sql.SqlConditionInSelect;

/**
 * Pairs an operand with the subquery of an IN (SELECT ...) condition. Both are fixed at
 * construction.
 */
class InSelectCondition {
  private final LocaleTypeConverter operand;
  private final SqlConditionInSelect subquery;

  /**
   * Initializes a new instance of the InSelectCondition class.
   * @param operand
   * @param subquery
   */
  public InSelectCondition(LocaleTypeConverter operand, SqlConditionInSelect subquery) {
    this.operand = operand;
    this.subquery = subquery;
  }

  /**
   * @return the operand
   */
  public LocaleTypeConverter getOperand() {
    return operand;
  }

  /**
   * @return the subquery
   */
  public SqlConditionInSelect getSubquery() {
    return subquery;
  }

}
