package IxriRo;

import cdata.sql.BaseCoreLogger;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A connection's log. Messages that pass the verbosity and module filter go to the channels of its
 * LogTargets (opened on the first message), to the CustomizedLog listener and, for "SINKEVENT://",
 * to the session handler. Each line starts with the time, the prefix and the logger's name.
 */
public class FileLogger extends BaseCoreLogger
{
  protected final LogTargets targets;
  private String name = "JDBCODBC";
  private String prefix;
  private SessionHandler sessionHandler;
  private LogListener listener;
  private boolean opened;
  private boolean closed;

  public FileLogger(LogTargets targets, String connectionId)
  {
    super(connectionId);
    this.targets = targets;
    this.verbosity = targets.verbosity;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void setPrefix(String prefix)
  {
    this.prefix = prefix;
  }

  public void setSessionHandler(SessionHandler handler)
  {
    this.sessionHandler = handler;
  }

  public void setListener(LogListener listener)
  {
    this.listener = listener;
  }

  @Override
  public boolean isReady()
  {
    return !closed && (!targets.channels.isEmpty() || listener != null
        || (sessionHandler != null && LogTargets.typeOf(targets.target) == LogTargets.OTHER));
  }

  @Override
  public void writeHeader(StringBuilder builder)
  {
    builder.append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date())).append(' ');
    if (prefix != null) builder.append(prefix).append(' ');
    builder.append('[').append(name).append("] ");
  }

  @Override
  public void writeMessage(int level, String message)
  {
    try
    {
      synchronized (this)
      {
        if (closed) return;
        if (!opened)
        {
          for (LogChannel c : targets.channels) c.open();
          opened = true;
        }
        for (LogChannel c : targets.channels) c.write(level, message, true);
      }
      if (listener != null) listener.log(level, message);
      if (sessionHandler != null && StringUtils.startsWith(targets.target, "SINKEVENT://", true))
        sessionHandler.onLog(level, message);
    }
    catch (Exception e)
    {
      // a failing log target does not fail the operation that logs
    }
  }

  /** Closes the channels; later messages are dropped. */
  public synchronized void shutdown()
  {
    if (closed) return;
    closed = true;
    if (!opened) return;
    for (LogChannel c : targets.channels)
    {
      try
      {
        c.close();
      }
      catch (Exception e)
      {
        // the other channels still close
      }
    }
  }
}
