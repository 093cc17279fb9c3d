package IxriRo;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a connection's log goes, read from its Logfile value: a file (rolled over at the size
 * limit), a java.util.logging logger ("JAVALOG://name"), or no channel at all for the targets that
 * a listener or session handler takes ("CUSTOM://", "SINKEVENT://id").
 */
public class LogTargets
{
  public static final int NONE = 0;
  public static final int FILE = 1;
  public static final int JAVA_LOGGING = 2;
  public static final int OTHER = 3;

  final String target;
  final int verbosity;
  final List<LogChannel> channels = new ArrayList<LogChannel>();

  private LogTargets(String target, int verbosity)
  {
    this.target = target;
    this.verbosity = verbosity;
  }

  /** The kind of target a Logfile value names: NONE, FILE, JAVA_LOGGING or OTHER (another scheme). */
  public static int typeOf(String target)
  {
    if (StringUtils.isNullOrEmpty(target)) return NONE;
    if (StringUtils.startsWith(target, "JAVALOG://", true) || StringUtils.startsWith(target, "JAVASYNCLOG://", true))
      return JAVA_LOGGING;
    int scheme = target.indexOf("://");
    if (scheme > 1 && !StringUtils.startsWith(target, "file://", true)) return OTHER;
    return FILE;
  }

  public static LogTargets build(String prefix, String logFile, int verbosity, String maxFileSize, int maxFileCount)
  {
    LogTargets targets = new LogTargets(logFile, verbosity);
    String source = StringUtils.isNullOrEmpty(prefix) ? "JDBCODBC" : prefix;
    switch (typeOf(logFile))
    {
      case FILE:
        targets.channels.add(new RollingFileWriter(StringUtils.fileUrlToPath(logFile), String.valueOf(verbosity),
            parseSize(maxFileSize), maxFileCount, null));
        break;
      case JAVA_LOGGING:
        String name = logFile.substring(logFile.indexOf("://") + 3);
        targets.channels.add(new JavaLogChannel(source, "JAVALOG://" + name, null));
        break;
      default:
        break;
    }
    return targets;
  }

  /** A size such as "10485760", "500KB", "10MB" or "1GB" in bytes; 0 (no limit) when empty or unreadable. */
  static long parseSize(String size)
  {
    if (StringUtils.isNullOrEmpty(size)) return 0;
    String s = size.trim().toUpperCase();
    long unit = 1;
    if (s.endsWith("KB")) unit = 1024L;
    else if (s.endsWith("MB")) unit = 1024L * 1024;
    else if (s.endsWith("GB")) unit = 1024L * 1024 * 1024;
    if (unit > 1) s = s.substring(0, s.length() - 2).trim();
    try
    {
      return Long.parseLong(s) * unit;
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
  }
}
