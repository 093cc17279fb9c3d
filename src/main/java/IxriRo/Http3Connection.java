package IxriRo;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The HTTP/3 connection that a QpackHandler reports its QPACK instructions to. */
class Http3Connection {
  private static final Logger LOG = Logger.getLogger("IxriRo.Http3");

  /** Logs the message at FINE for level 3 and above, else at INFO. */
  public void log(int level, String message, String type) {
    LOG.log(level >= 3 ? Level.FINE : Level.INFO, type + ": " + message);
  }
}
