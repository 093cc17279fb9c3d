package IxriRo;

import java.util.logging.Logger;

/**
 * The owner of a socket listener: it is polled while the listener drains, and it receives the
 * listener's log lines.
 */
class ConnectionManager {
  private static final Logger LOG = Logger.getLogger("IxriRo.Sockets");

  /** Gives the owner a turn while the listener waits; the base owner has nothing to do. */
  public void pollEvents() {
  }

  public void log(String level, String message, String context) {
    LOG.info(level + " " + context + ": " + message);
  }
}
