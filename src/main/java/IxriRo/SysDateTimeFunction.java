/*
 * Describes the SYSDATETIME() formula function: getInfo returns fixed markup giving its title,
 * description and datetime output type.
 */
package IxriRo;

public class SysDateTimeFunction extends FormulaFunction
  implements Formatter
{
  @Override
  public String getInfo()
  {
    return "<rsb:info title='SYSDATETIME()' desc='Returns the current time stamp as a datetime value of the database system. It is equal to GETDATE and CURRENT_TIMESTAMP.'><ns prefix=SqlDate         name=http://www.rssbus.com/formatters/string /><output desc='Returns the current time stamp of the database system.' xs:type='datetime'/></rsb:info>";
  }
}
