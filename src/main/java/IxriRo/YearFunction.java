/*
 * Formatter that parses a date string and returns its year as text, with getInfo describing its
 * usage.
 */
package IxriRo;

public class YearFunction extends BaseFormatter implements Formatter
{
  @Override
  public String getInfo()
  {
    return "<rsb:info title='[rss:attr | " + StringUtils.getFormatterName(this) + "([inputformat])]\' " +
    "desc='Returns the year component of the date represented by the attribute value.'>" +
    "<ns prefix='Date'           name=http://www.formats.example/formatters/date />" +
    "<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>" +
    "<output desc='The year.'/></rsb:info>";
  }
  @Override
  public String format(String value, String[] args) throws EngineException
  {
    try
    {
      String frmt = null;
      // The first argument, if present, is the input format; otherwise null is passed to
      // parseDate.
      if(args != null && args.length > 0)
        frmt = args[0];
      return StringUtils.toText((StringUtils.parseDate(value, DateTimeValue.getDefault(), frmt)).getYear());
    }
    catch(Exception ex)
    {
      // Any parse or conversion failure is rethrown as an EngineException carrying this
      // formatter's name.
      throw new EngineException(StringUtils.getFormatterName(this), StringUtils.getErrorMessage(ex));
    }
  }
  
} //- YearFunction class;
