package IxriRo;

import cdata.sql.BaseCoreLogger;

/** A connection's log written to the host's LoggerContext, while the connection's logging is on. */
public class ConnectionLogger extends BaseCoreLogger
{
  private final LoggerContext context;
  private final boolean enabled;

  public ConnectionLogger(LoggerContext context, boolean enabled, String connectionId)
  {
    super(connectionId);
    this.context = context;
    this.enabled = enabled;
    this.verbosity = context.getVerbosity();
  }

  @Override
  public boolean isReady()
  {
    return enabled;
  }

  @Override
  public void writeMessage(int level, String message)
  {
    context.log(level, message);
  }
}
