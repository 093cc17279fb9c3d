package IxriRo;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.SqlExpression;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.util.regex.Pattern;

/**
 * With the CriteriaDateFilter option on, a string literal in a WHERE clause that is written as a
 * date (yyyy-MM-dd) or a timestamp (yyyy-MM-dd HH:mm:ss[.SSS]) becomes a DATE or DATETIME value,
 * so the source compares it as a date and not as text.
 */
final class CriteriaDateFilter extends cdata.sql.SqlModifier {
  private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
  private static final Pattern DATETIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}:\\d{2}(\\.\\d{1,9})?");
  /** The connection's settings are not needed: the formats recognized are fixed. */
  public CriteriaDateFilter(ConnectionBase settings) {
  }

  @Override
  protected SqlExpression modifyExpression(SqlExpression expression) throws Exception {
    if (clause == CLAUSE_TYPE.CRITERIA && expression instanceof SqlValueExpression) {
      SqlValueExpression value = (SqlValueExpression) expression;
      if (!value.isParameter() && value.getValue() != null && value.getValue().getValueType() == SqlValueType.STRING) {
        String text = value.getValue().getValueAsString();
        if (DATE.matcher(text).matches()) {
          return new SqlValueExpression(SqlValueType.DATE, text);
        }
        if (DATETIME.matcher(text).matches()) {
          return new SqlValueExpression(SqlValueType.DATETIME, text);
        }
      }
    }
    return super.modifyExpression(expression);
  }
}
