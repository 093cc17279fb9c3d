package IxriRo;

import java.io.OutputStream;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Passes log lines to the object given as the CustomizedLog property: a Writer, an OutputStream
 * (UTF-8, one line each) or a java.util.logging Logger.
 */
public class LogListener
{
  private final Object target;

  public LogListener(Object target)
  {
    this.target = target;
  }

  public void log(int level, String message) throws Exception
  {
    if (target instanceof Writer)
    {
      Writer w = (Writer) target;
      synchronized (w)
      {
        w.write(message + System.lineSeparator());
        w.flush();
      }
    }
    else if (target instanceof OutputStream)
    {
      OutputStream out = (OutputStream) target;
      synchronized (out)
      {
        out.write((message + System.lineSeparator()).getBytes("UTF-8"));
        out.flush();
      }
    }
    else if (target instanceof Logger)
    {
      ((Logger) target).log(level <= 1 ? Level.INFO : level == 2 ? Level.FINE : Level.FINER, message);
    }
  }
}
