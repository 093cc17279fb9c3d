/*
 * Formats the current UTC date and time, using the first parameter as an optional output format,
 * and describes that usage in getInfo. getInfo returns a markup fragment whose title carries the
 * lowercased type name and whose text lists the accepted format specifiers.
 */
package IxriRo;

public class UtcNowFunction extends BaseFormatter implements Formatter
{
  @Override
  public String getInfo()
  {
    // The title uses TextUtil.getTypeName(this) in lower case rather than a fixed name.
    StringBuilder info = new StringBuilder();
    
    info.append("<rsb:info title='[rss:attr | ").append(TextUtil.getTypeName(this).toLowerCase()).append("([outputformat])]' ");
    info.append("desc='Returns the current system UTC date and time.'>");
    info.append("<ns prefix='Date'           name=http://www.formats.example/formatters/date />");
    info.append("<input name='outputformat' desc='The optional format specifier. Valid specifiers include ");
    info.append("d (short date pattern), D (long date pattern), f (long date/short time pattern), ");
    info.append("F (long date/time pattern),  g(general short date/time pattern), G (general short date/long time pattern), ");
    info.append("r or R (RFC1123 pattern), s (sortable date/time pattern), t (short time pattern), T (long time pattern), ");
    info.append("file (Windows file time)");
    info.append(", MM/dd/yy, etc.' default=' ' /><output desc='Current date and time expressed as (UTC");
    info.append("Coordinated Universal Time ).'/></rsb:info>");
    
    return info.toString();
  }
  

  /**
   * Only the first argument is used, as the output format. value is ignored. With no
   * arguments, a null format is passed.
   */
  @Override
  public String format(String value, String[] params)
    throws CodedException
  {
    String outputFormat = null;
    if ((params != null) && (params.length > 0)) {
      outputFormat = params[0];
    }
    

    // The clock is read afresh on every call; nothing is cached between calls.
    DateTimeValue now = DateTimeValue.utcNow();
    return now.format(outputFormat, true);
  }
}
