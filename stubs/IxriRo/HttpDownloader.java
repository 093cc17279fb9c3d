package IxriRo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

/*
 * Stand-in for the bundled HTTP download component that LicenseActivator uses: a GET over
 * java.net.HttpURLConnection that keeps the response body. A host can be pointed elsewhere with
 * the system property "httpdownloader.host.<host>" (for instance at http://127.0.0.1:port, where
 * LicenseServerStandIn answers in place of the licence server).
 */
public class HttpDownloader {
  private final Hashtable<String, String> settings = new Hashtable<String, String>();
  private String otherHeaders;
  private boolean followRedirects;
  private byte[] responseData = new byte[0];

  public HttpDownloader(Object runtimeLicense, Object owner) {
  }

  /** "Name=value" sets a setting and gives ""; "Name" gives its value, or "". */
  public String config(String setting) {
    int eq = setting.indexOf('=');
    if (eq >= 0) {
      settings.put(setting.substring(0, eq).trim().toLowerCase(), setting.substring(eq + 1).trim());
      return "";
    }
    String v = settings.get(setting.trim().toLowerCase());
    return v == null ? "" : v;
  }

  public void setTransferMode(int mode) {
  }

  /** Extra request headers, "Name: value" lines. */
  public void setOtherHeaders(String headers) {
    this.otherHeaders = headers;
  }

  public void setFollowRedirects(boolean follow) {
    this.followRedirects = follow;
  }

  public void setSslProvider(int provider) {
  }

  public void download(String url) throws Exception {
    URL u = new URL(url);
    String target = System.getProperty("httpdownloader.host." + u.getHost());
    if (target != null) {
      u = new URL(target + u.getFile());
    }
    HttpURLConnection c = (HttpURLConnection) u.openConnection();
    c.setInstanceFollowRedirects(followRedirects);
    c.setConnectTimeout(10000);
    c.setReadTimeout(30000);
    if (otherHeaders != null) {
      for (String line : otherHeaders.split("\r?\n")) {
        int colon = line.indexOf(':');
        if (colon > 0) {
          c.setRequestProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
      }
    }
    int status = c.getResponseCode();
    try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      if (in != null) {
        in.transferTo(out);
      }
      responseData = out.toByteArray();
    }
    if (status >= 400) {
      throw new CodedException(String.valueOf(status), "HTTP " + status + " " + c.getResponseMessage());
    }
  }

  public byte[] getResponseData() {
    return responseData;
  }
}
