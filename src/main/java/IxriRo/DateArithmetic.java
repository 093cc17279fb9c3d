package IxriRo;

import java.time.LocalDate;

/**
 * Date arithmetic of the date functions.
 */
class DateArithmetic {
  /**
   * The value with every field below the part cleared: YEAR gives January 1, QUARTER the first day
   * of the quarter, MONTH the first of the month, WEEK the Sunday that starts the week, DAY
   * midnight, and so on down to MILLISECOND. Other parts keep the value.
   */
  static DateTimeValue truncate(DateTimeValue v, DatePart part) {
    int y = v.getYear(), mo = v.getMonth(), d = v.getDay(), h = v.getHour(), mi = v.getMinute(), s = v.getSecond(), ms = v.getMillisecond();
    switch (part) {
      case YEAR: return new DateTimeValue(y, 1, 1);
      case QUARTER: return new DateTimeValue(y, (mo - 1) / 3 * 3 + 1, 1);
      case MONTH: return new DateTimeValue(y, mo, 1);
      case WEEK: {
        LocalDate date = LocalDate.of(y, mo, d);
        date = date.minusDays(date.getDayOfWeek().getValue() % 7);
        return new DateTimeValue(date.getYear(), date.getMonthValue(), date.getDayOfMonth());
      }
      case DAY: return new DateTimeValue(y, mo, d);
      case HOUR: return new DateTimeValue(y, mo, d, h, 0, 0);
      case MINUTE: return new DateTimeValue(y, mo, d, h, mi, 0);
      case SECOND: return new DateTimeValue(y, mo, d, h, mi, s);
      case MILLISECOND: return new DateTimeValue(y, mo, d, h, mi, s, ms);
      default: return v;
    }
  }
}
