package IxriRo;

import java.util.Vector;

/**
 * One destination of the driver's log (a file, the console, a java.util.logging logger). The
 * logger opens it, writes each message with its verbosity level, and closes it.
 */
public abstract class LogChannel
{
  /** Writes and file changes hold this lock. */
  protected final Object lock = new Object();
  protected final String provider;
  protected final String target;
  protected final Vector categories;

  protected LogChannel(String provider, String target, Vector categories)
  {
    this.provider = provider;
    this.target = target;
    this.categories = categories;
  }

  /** The name the channel reports its messages under. */
  public String getSourceName()
  {
    return provider;
  }

  public String getTarget()
  {
    return target;
  }

  protected abstract void open() throws Exception;

  protected abstract void write(int level, String message, boolean flush) throws Exception;

  protected abstract void close() throws Exception;
}
