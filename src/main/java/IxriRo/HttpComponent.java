package IxriRo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Base of the components that fetch documents over HTTP: get(url) reads the response body and
 * headers (getTransferredData, getTransferredHeaders). A redirect is offered to fireRedirect and
 * followed unless refused; a status of 400 or more goes to fireError and fails.
 */
public class HttpComponent extends BaseParser {
  /** The connection the component belongs to. */
  protected final Object runtimeContext;
  private byte[] transferredData = new byte[0];
  private String transferredHeaders = "";

  public HttpComponent(Object parent, Object connection) {
    super(parent);
    this.runtimeContext = connection;
  }

  public byte[] getTransferredData() {
    return transferredData;
  }

  public String getTransferredHeaders() {
    return transferredHeaders;
  }

  public void get(String url) {
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
      c.setInstanceFollowRedirects(false);
      fireLog(2, "GET", url);
      int status = c.getResponseCode();
      StringBuilder headers = new StringBuilder();
      for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
        if (h.getKey() != null) {
          for (String v : h.getValue()) {
            headers.append(h.getKey()).append(": ").append(v).append("\r\n");
          }
        }
      }
      transferredHeaders = headers.toString();
      if (status >= 300 && status < 400 && c.getHeaderField("Location") != null) {
        String target = new URL(new URL(url), c.getHeaderField("Location")).toString();
        boolean[] accept = {true};
        fireRedirect(target, accept);
        if (!accept[0]) {
          throw new ProtocolException(status, "Redirect refused: " + target + ".");
        }
        get(target);
        return;
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
        if (in != null) {
          in.transferTo(out);
        }
      } finally {
        c.disconnect();
      }
      transferredData = out.toByteArray();
      if (status >= 400) {
        fireError(status, "HTTP " + status + " " + c.getResponseMessage());
        throw new ProtocolException(status, "HTTP " + status + " " + c.getResponseMessage() + ": " + url);
      }
    } catch (IOException e) {
      throw new ProtocolException(e);
    }
  }

  public void reset() {
    resetState();
  }

  protected void resetState() {
    transferredData = new byte[0];
    transferredHeaders = "";
  }

  public void fireLog(int type, String info, String message) {
  }

  public void fireError(int type, String message) {
  }

  public void fireRedirect(String url, boolean[] accept) {
  }
}
