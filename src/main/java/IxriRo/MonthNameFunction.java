/*
 * Returns the English month name for a date argument. Null or empty-text input gives null; other
 * values are converted to a DateTimeValue unless they already are one.
 */
package IxriRo;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class MonthNameFunction extends BaseFunction {
  private static String[] monthNames = { "January", "February", "March", "April", "May", "June", "July", "August", 
      "September", "October", "November", "December"};

  public MonthNameFunction() {
    super("MONTHNAME", Types.VARCHAR, 1, 1);
  }

  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
    if (isNull(args[0]) || ValueConverter.getValueAsString(args[0], null).length() == 0) {
      return null;
    }
    DateTimeValue date = null;
    if (args[0] instanceof DateTimeValue) {
      date = (DateTimeValue)args[0];
    } else {
      date = ValueConverter.getValueAsRSBDateTime(args[0], null);
    }
    // Months 1..12 map to indices 0..11, so month 3 gives "March".
    int monthNumber = (date.getMonth()-1);
    return monthNames[monthNumber];
  }

}
