package IxriRo;

import java.util.Vector;

/** A log channel that writes messages under writeLock; subclasses say where they go. */
public abstract class LogWriterBase extends LogChannel
{
  protected final Object writeLock = lock;
  protected final String settings;

  protected LogWriterBase(String name, String settings, Vector ignoredPrefixes)
  {
    super(name, name, ignoredPrefixes);
    this.settings = settings;
  }

  @Override
  protected void write(int level, String message, boolean flush) throws Exception
  {
    writeMessage(level, message, flush);
  }

  protected abstract void writeMessage(int level, String message, boolean threadSpecific) throws Exception;
}
