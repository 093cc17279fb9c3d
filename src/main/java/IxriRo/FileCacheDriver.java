package IxriRo;

/** The cache drivers whose cache database is one local file (SQLite). */
public final class FileCacheDriver
{
  private FileCacheDriver()
  {
  }

  public static boolean isDriver(String driver)
  {
    return StringUtils.equalsIgnoreCase(driver, "org.sqlite.JDBC") || StringUtils.equalsIgnoreCase(driver, "cdata.android.sqlite");
  }
}
