package IxriRo;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/** Opens a URL (http, https, file) for reading. */
public class UrlConnector {
  public InputStream open(String url, String mode, boolean append) throws Exception {
    URLConnection connection = new URL(url).openConnection();
    return connection.getInputStream();
  }
}
