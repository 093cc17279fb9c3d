package IxriRo;

/**
 * The date parts of the date functions (DATEDIFF ...).
 */
public enum DatePart {
  NONE, YEAR, QUARTER, MONTH, DAY_OF_YEAR, DAY, WEEK, WEEKDAY, HOUR, MINUTE, SECOND, MILLISECOND, MICROSECOND, NANOSECOND
}
