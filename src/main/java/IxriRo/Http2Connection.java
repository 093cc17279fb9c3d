package IxriRo;

import java.util.Vector;

/**
 * The HPACK state of one HTTP/2 connection that HEADERS frames encode and decode against: the
 * header list to send, the encoder and decoder tables and the header table size. The connection
 * is its own session.
 */
class Http2Connection {
  /** The HeaderField list that the next HEADERS frame sends. */
  public Vector headers = new Vector();
  private final HeaderTable encoderTable = new HeaderTable();
  private final HeaderTable decoderTable = new HeaderTable();
  private String connectionHeaders = "";
  private int headerTableSize = 4096;
  private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("IxriRo.Http2");

  public Http2Connection getSession() {
    return this;
  }

  public HeaderTable getEncoderTable() {
    return encoderTable;
  }

  public HeaderTable getDecoderTable() {
    return decoderTable;
  }

  /** Comma separated names of headers that are sent without indexing. */
  public String getConnectionHeaders() {
    return connectionHeaders;
  }

  public int getHeaderTableSize() {
    return headerTableSize;
  }

  public void setHeaderTableSize(int size) {
    headerTableSize = size;
  }

  public void log(String message, String level) {
    LOG.info(level + ": " + message);
  }
}
