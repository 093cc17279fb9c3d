package IxriRo;

import cdata.sql.ILogger;

/**
 * The process-wide log that a connection uses until it opens its own: the file named by the
 * CDATA_LOG_FILE environment variable (or system property), at the CDATA_LOG_VERBOSITY level
 * (default 3); the NullLogger when it is not set.
 */
public final class GlobalLogger
{
  private static ILogger logger;

  private GlobalLogger()
  {
  }

  public static synchronized ILogger get()
  {
    if (logger == null)
    {
      String file = variable("CDATA_LOG_FILE");
      if (StringUtils.isNullOrEmpty(file))
      {
        logger = NullLogger.instance();
      }
      else
      {
        int verbosity = StringUtils.toInt(variable("CDATA_LOG_VERBOSITY"), 3);
        logger = new FileLogger(LogTargets.build(null, file, verbosity, null, -1), "NO_ID");
      }
    }
    return logger;
  }

  private static String variable(String name)
  {
    String value = System.getenv(name);
    return StringUtils.isNullOrEmpty(value) ? System.getProperty(name) : value;
  }
}
