package IxriRo;

import cdata.sql.ILogModule;
import cdata.sql.ILogger;

/** The logger that logs nothing: what a connection has when no log is configured. */
public final class NullLogger implements ILogger
{
  private static final NullLogger INSTANCE = new NullLogger();

  private NullLogger()
  {
  }

  public static NullLogger instance()
  {
    return INSTANCE;
  }

  public int getVerbosity()
  {
    return 0;
  }

  public boolean isEnabled(int level, ILogModule module)
  {
    return false;
  }

  public void log(int level, ILogModule module, String message, Object... args)
  {
  }

  public void log(int level, ILogModule module, byte[] data, int start, int end)
  {
  }

  public void log(int level, ILogModule module, Throwable error)
  {
  }
}
