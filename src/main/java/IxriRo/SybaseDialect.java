/*
 * Sybase settings for BaseDataAccess: dialect and data-access names, a URL test, and the type
 * names treated as unsigned.
 */
package IxriRo;

import cdata.sql.IDataConnection;

public class SybaseDialect extends BaseDataAccess {
  public static final String CONNECTION_CLASS = "cdata.jdbc.sybase.SybaseConnection";
  
  public static final String DRIVER_CLASS = "cdata.jdbc.sybase.SybaseDriver";
  
  public SybaseDialect(IDataConnection connection) { super(connection); }

  
  @Override
  public String getDialectName() { return "Sybase"; }
  
  /**
   * Case-insensitive substring test; null or empty URLs are rejected before searching.
   */
  public static boolean acceptsUrl(String url) {
    return (!StringUtils.isNullOrEmpty(url) && (
      StringUtils.containsIgnoreCase(url, "sybase") || 
      StringUtils.containsIgnoreCase(url, "cdata.jdbc.sybase.SybaseDriver")));
  }
  
  @Override
  public String getDataAccessName() { return "CDATASyBaseDataAccess"; }

  
  /**
   * Matching ignores case but needs the exact spelling, so "unsigned int" counts as unsigned while
   * "UNSIGNED SMALLINT" and "INT UNSIGNED" do not; TINYINT counts as unsigned.
   */
  @Override
  protected boolean isUnsignedType(String typeName) {
    if (StringUtils.equalsIgnoreCase(typeName, "UNSIGNED BIGINT"))
      return true; 
    if (StringUtils.equalsIgnoreCase(typeName, "UNSIGNED INT") || 
      StringUtils.equalsIgnoreCase(typeName, "UNSIGNED INTEGER"))
      return true; 
    if (StringUtils.equalsIgnoreCase(typeName, "TINYINT"))
      return true; 
    return false;
  }
}
