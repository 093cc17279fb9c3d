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
    case -4: 
     case -3: 
     case -2:
      if (sqlType == 12)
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
