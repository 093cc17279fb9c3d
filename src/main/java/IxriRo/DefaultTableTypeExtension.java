package IxriRo;

import cdata.sql.ITableTypeExtension;

/** The table types of a source that names none of its own: TABLE for tables, VIEW for views. */
public class DefaultTableTypeExtension implements ITableTypeExtension
{
  public String[] getTableTypes()
  {
    return new String[] {"TABLE"};
  }

  public String[] getViewTypes()
  {
    return new String[] {"VIEW"};
  }
}
