package IxriRo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The log for "JAVASYNCLOG://name": lines go to the java.util.logging logger of that name, written
 * in order by one background thread so that logging never waits on the handler.
 */
public class AsyncFileLogger extends FileLogger
{
  private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "JAVASYNCLOG");
    t.setDaemon(true);
    return t;
  });

  public AsyncFileLogger(String logFile, int verbosity, String connectionId)
  {
    super(LogTargets.build(null, logFile, verbosity, null, -1), connectionId);
  }

  @Override
  public void writeMessage(int level, String message)
  {
    try
    {
      writer.execute(() -> AsyncFileLogger.super.writeMessage(level, message));
    }
    catch (Exception e)
    {
      // after shutdown, messages are dropped
    }
  }

  /** Writes what is queued, then closes. */
  @Override
  public void shutdown()
  {
    writer.shutdown();
    try
    {
      writer.awaitTermination(5, TimeUnit.SECONDS);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
    super.shutdown();
  }
}
