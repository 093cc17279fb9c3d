/*
 * A formatter function that builds a date-time string from five integer parts: year, month, day,
 * hour and minute. getInfo returns the descriptor markup that lists the inputs. evaluate checks
 * the count, parses the parts in order and formats the result with seconds fixed at zero.
 */
package IxriRo;

public class SmallDateTimeFromPartsFunction extends FunctionBase implements Formatter {

  @Override
  public String getInfo() {
    return "<rsb:info title='SMALLDATETIMEFROMPARTS(integer_year, " +
            "integer_month, " +
            "integer_day, " +
            "integer_hour, " +
            "integer_minute)' " +
            "desc='Returns the datetime value for the specified date and time.'>" +
            "<ns prefix=SqlDate         name=http://www.vendor.example/formatters/string />" +
            "<input name='year' desc='The integer expression specifying the year.' req='true'/>" +
            "<input name='month' desc='The integer expression specifying the month.' req='true'/>" +
            "<input name='day' desc='The integer expression specifying the day.' req='true'/>" +
            "<input name='hour' desc='The integer expression specifying the hour.' req='true'/>" +
            "<input name='minute' desc='The integer expression specifying the minute.' req='true'/>" +
            "<output desc='The datetime value for the specified date and time.' xs:type='datetime'/>" +
            "</rsb:info>";
  }

  @Override
  public String evaluate(String[] params) throws CodedException {
    // Exactly five values are required. Four or six fail here, before any parsing.
    if (params.length != 5) {
      throw FunctionErrors.create(StringUtils.className(this), "You must set five parameters.");
    }

    int year, month, day, hour, minute;
    // Each part is parsed on its own so that the error names the first bad field. For example,
    // {"5","x","1","0","0"} reports the month. Integer.parseInt accepts no surrounding spaces or
    // decimals, so " 5" or "5.0" fail. Ranges are not checked here, so a month of 13 passes
    // parsing and is left to DateTimeValue.
    try {
      year = Integer.parseInt(params[0]);
    } catch (Exception e) {
      throw FunctionErrors.create(StringUtils.className(this), "Year is not a valid value.");
    }

    try {
      month = Integer.parseInt(params[1]);
    } catch (Exception e) {
      throw FunctionErrors.create(StringUtils.className(this), "Month is not a valid value.");
    }

    try {
      day = Integer.parseInt(params[2]);
    } catch (Exception e) {
      throw FunctionErrors.create(StringUtils.className(this), "Day is not a valid value.");
    }

    try {
      hour = Integer.parseInt(params[3]);
    } catch (Exception e) {
      throw FunctionErrors.create(StringUtils.className(this), "Hour is not a valid value.");
    }

    try {
      minute = Integer.parseInt(params[4]);
    } catch (Exception e) {
      throw FunctionErrors.create(StringUtils.className(this), "Minutes is not a valid value.");
    }

    // Seconds are always 0, because the function takes no seconds argument.
    DateTimeValue dtv = new DateTimeValue(year, month, day, hour, minute, 0);

    // The output is a four-digit year, then two-digit month, day, 24-hour hour and minute, with
    // seconds printed as 00.
    return dtv.format("yyyy-MM-dd HH:mm:ss");
  }
}
