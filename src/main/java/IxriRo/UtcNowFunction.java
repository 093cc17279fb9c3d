package IxriRo;

/**
 * Formatter that returns the current UTC date and time as text.
 */
public class UtcNowFunction extends BaseFormatter implements Formatter
{
  @Override
  public String getInfo()
  {
    StringBuilder localStringBuilder = new StringBuilder();
    
    // The function name in the help text is this type's name in lower case.
    localStringBuilder.append("<rsb:info title='[rss:attr | ").append(TextUtil.getTypeName(this).toLowerCase()).append("([outputformat])]' ");
    localStringBuilder.append("desc='Returns the current system UTC date and time.'>");
    localStringBuilder.append("<ns prefix='Date'           name=http://www.formats.example/formatters/date />");
    localStringBuilder.append("<input name='outputformat' desc='The optional format specifier. Valid specifiers include ");
    localStringBuilder.append("d (short date pattern), D (long date pattern), f (long date/short time pattern), ");
    localStringBuilder.append("F (long date/time pattern),  g(general short date/time pattern), G (general short date/long time pattern), ");
    localStringBuilder.append("r or R (RFC1123 pattern), s (sortable date/time pattern), t (short time pattern), T (long time pattern), ");
    localStringBuilder.append("file (Windows file time)");
    localStringBuilder.append(", MM/dd/yy, etc.' default=' ' /><output desc='Current date and time expressed as (UTC");
    localStringBuilder.append("Coordinated Universal Time ).'/></rsb:info>");
    
    return localStringBuilder.toString();
  }
  

  /**
   * Only the first argument is used, as the output format. paramString is ignored. With no
   * arguments, a null format is passed.
   */
  @Override
  public String format(String paramString, String[] paramArrayOfString)
    throws CodedException
  {
    String str = null;
    if ((paramArrayOfString != null) && (paramArrayOfString.length > 0)) {
      str = paramArrayOfString[0];
    }
    

    DateTimeValue localDateTimeValue = DateTimeValue.utcNow();
    return localDateTimeValue.format(str, true);
  }
}
