package IxriRo;

import cdata.sql.IDataConnection;

public class SybaseDialect extends BaseDataAccess {
  public static final String CONNECTION_CLASS = "cdata.jdbc.sybase.SybaseConnection";
  
  public static final String DRIVER_CLASS = "cdata.jdbc.sybase.SybaseDriver";
  
  public SybaseDialect(IDataConnection paramIDataConnection) { super(paramIDataConnection); }

  
  @Override
  public String getDialectName() { return "Sybase"; }
  
  /**
   * Any URL containing "sybase", in any case, matches. The driver-class name also contains
   * "sybase", so the second test adds nothing.
   */
  public static boolean acceptsUrl(String paramString) {
    return (!StringUtils.isNullOrEmpty(paramString) && (
      StringUtils.containsIgnoreCase(paramString, "sybase") || 
      StringUtils.containsIgnoreCase(paramString, "cdata.jdbc.sybase.SybaseDriver")));
  }
  
  @Override
  public String getDataAccessName() { return "CDATASyBaseDataAccess"; }

  
  /**
   * TINYINT counts as unsigned along with the explicitly unsigned names. Matching ignores case.
   */
  @Override
  protected boolean isUnsignedType(String paramString) {
    if (StringUtils.equalsIgnoreCase(paramString, "UNSIGNED BIGINT"))
      return true; 
    if (StringUtils.equalsIgnoreCase(paramString, "UNSIGNED INT") || 
      StringUtils.equalsIgnoreCase(paramString, "UNSIGNED INTEGER"))
      return true; 
    if (StringUtils.equalsIgnoreCase(paramString, "TINYINT"))
      return true; 
    return false;
  }
}
