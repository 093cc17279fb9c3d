package IxriRo;

/** A log handed to a connection by its host (setLoggerContext): its level and where lines go. */
public interface LoggerContext
{
  int getVerbosity();

  void log(int level, String message);
}
