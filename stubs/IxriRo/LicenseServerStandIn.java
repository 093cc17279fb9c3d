package IxriRo;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/*
 * Stand-in for the licence server that INSTALLLICENSE (LicenseActivator) asks for a licence file.
 * It listens on 127.0.0.1 and always refuses: every request gets a refusal text, never licence data.
 * Point the request at it with the system property httpdownloader.host.<licence host> = url().
 */
public final class LicenseServerStandIn implements AutoCloseable {
  private final HttpServer server;

  public LicenseServerStandIn() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = "ERROR: licence requests are refused by this server.".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
