package IxriRo;

/**
 * Handed to a connection by its host (setSessionHandler): receives the connection's log lines
 * when the log goes to "SINKEVENT://".
 */
public interface SessionHandler
{
  void onLog(int level, String message);
}
