package IxriRo;

/** The cache drivers that run the cache database inside this process, on the local disk (Derby's embedded driver). */
public final class EmbeddedCacheDriver
{
  private EmbeddedCacheDriver()
  {
  }

  public static boolean isDriver(String driver)
  {
    return StringUtils.equalsIgnoreCase(driver, "org.apache.derby.jdbc.EmbeddedDriver")
        || StringUtils.equalsIgnoreCase(driver, "org.apache.derby.iapi.jdbc.AutoloadedDriver");
  }
}
