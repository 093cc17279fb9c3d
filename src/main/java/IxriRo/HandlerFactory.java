package IxriRo;

class HandlerFactory
{
  /**
   * A single shared instance is returned for every combination that gets no BinaryAsTextHandler.
   */
  public static Handler defaultHandler = new DefaultHandler();

  public static Handler createHandler(int category, int sqlType, LocaleTypeConverter converter)
      throws Exception
  {
    Handler result;
    // Categories -4, -3 and -2 get a new BinaryAsTextHandler only when sqlType is 12.
    switch (category)
    {
    case java.sql.Types.LONGVARBINARY: 
     case java.sql.Types.VARBINARY: 
     case java.sql.Types.BINARY:
      if (sqlType == java.sql.Types.VARCHAR)
      {
        result =  new BinaryAsTextHandler(converter);
        return result;
      }
      result =  defaultHandler;
      return result;
    default: 
      result =  defaultHandler;
    }
    return result;
  }
}
