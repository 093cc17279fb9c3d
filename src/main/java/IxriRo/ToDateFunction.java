/*
 * A formatter that parses an attribute value as a date and writes it back in a requested format.
 * Both parameters are optional: the first is the output format and the second the input format.
 * When only an input format is given, it also serves as the output format.
 */
package IxriRo;

public class ToDateFunction extends BaseFormatter implements Formatter {

  @Override
  public String getInfo() {
    return "<rsb:info title='[rss:attr | todate([outputformat][,inputformat])]' " +
           "desc='Returns the date specified by the attribute value formatted as " +
           "specified by the parameter if one was provided.'>" +
           "<ns prefix='Date'           name=http://www.vendor.example/formatters/date />" +
           "<input name='outputformat' desc='The optional output format specifier. " +
           "Valid specifiers include d (short date pattern), D (long date pattern), " +
           "f (long date/short time pattern), F (long date/time pattern), g " +
           "(general short date/time pattern), G (general short date/long time " +
           "pattern), r or R (RFC1123 pattern), s (sortable date/time pattern), t " +
           "(short time pattern), T (long time pattern), file (Windows file time), " +
           "MM/dd/yy, etc.' default=' ' />" +
           "<input name='inputformat' desc='The optional input format specifier. " +
           "Default is autodetected.'/>" +
           "<output desc='The current system date formatted as specified.'/>" +
           "</rsb:info>";
  }

  @Override
  public String format(String value, String[] params) throws CodedException {
    try {
      String outputFormat = null;
      String inputFormat = null;

      if (params != null) {
        if (params.length > 0) {
          outputFormat = params[0];
        }

        if (params.length > 1) {
          inputFormat = params[1];
        }

        // For example, {"", "MM/dd/yy"} both parses and prints with MM/dd/yy. A null params array
        // leaves both formats null.
        if (StringUtils.isNullOrEmpty(outputFormat)) {
          outputFormat = inputFormat;
        }
      }

      // The current time is passed to the parser along with the input format. When no input format
      // was given, that format is null.
      DateTimeValue dt = StringUtils.parseDate(value,
              DateTimeValue.now(), inputFormat);
      return dt.format(outputFormat);
    } catch (Exception ex) {
      throw new CodedException(StringUtils.className(this),
          StringUtils.getMessage(ex));
    }
  }
}
