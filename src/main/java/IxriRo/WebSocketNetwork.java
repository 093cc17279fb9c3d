package IxriRo;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The WebSocket transport of an MqttClient (subprotocol "mqtt", binary frames) over the JDK's
 * WebSocket client. Received frames wait in a queue until doEvents hands them to the client.
 */
public class WebSocketNetwork {
  private final MqttClient client;
  private final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
  private WebSocket socket;
  private volatile boolean connected = false;
  /** Set when the server closes the socket or it fails; doEvents then tells the client, on its own thread. */
  private volatile String closedReason = null;
  private String host = "";
  private String url = "";
  private int remotePort = 0;
  private int timeout = 60;
  private String proxy = "";
  private int bytesSent = 0;
  private ProtocolException lastError = null;

  public WebSocketNetwork(MqttClient client) {
    this.client = client;
  }

  public void setHost(String host) { this.host = host; }
  public void setLocalHost(String localHost) { }
  public void setUrl(String url) { this.url = url; }
  public void setRemotePort(int port) { this.remotePort = port; }
  public void setTimeout(int seconds) { this.timeout = seconds; }
  /** An HTTP proxy as host:port. */
  public void setProxy(String proxy) { this.proxy = proxy == null ? "" : proxy; }
  public void setFirewall(String firewall) { }
  public void setSslCert(String cert) { }
  public void setSslSettings(String settings) { }

  /** The transport has no settings of its own. */
  public String handleProperty(PropertyRequest request) { return ""; }

  public boolean isConnected() { return connected; }
  public boolean isReadyToSend() { return connected; }
  public int getBytesSent() { return bytesSent; }
  public void beforeAction() { lastError = null; }

  /** The URL with the remote port put in when it names none. */
  private URI target() {
    URI u = URI.create(url);
    String h = u.getHost() == null || u.getHost().length() == 0 ? host : u.getHost();
    int port = u.getPort() > 0 ? u.getPort() : remotePort;
    String path = u.getRawPath() == null || u.getRawPath().length() == 0 ? "/" : u.getRawPath();
    return URI.create(u.getScheme() + "://" + h + (port > 0 ? ":" + port : "") + path
        + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery()));
  }

  public void setConnected(boolean active) {
    if (!active) {
      disconnect();
      return;
    }
    if (connected) return;
    received.clear();
    closedReason = null;
    HttpClient.Builder b = HttpClient.newBuilder();
    if (timeout > 0) b.connectTimeout(Duration.ofSeconds(timeout));
    if (proxy.indexOf(':') > 0)
      b.proxy(ProxySelector.of(new InetSocketAddress(proxy.substring(0, proxy.lastIndexOf(':')),
          Integer.parseInt(proxy.substring(proxy.lastIndexOf(':') + 1)))));
    try {
      socket = b.build().newWebSocketBuilder().subprotocols("mqtt").buildAsync(target(), new WebSocket.Listener() {
        private final java.io.ByteArrayOutputStream parts = new java.io.ByteArrayOutputStream();

        @Override
        public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
          byte[] b = new byte[data.remaining()];
          data.get(b);
          parts.write(b, 0, b.length);
          if (last) {
            received.add(parts.toByteArray());
            parts.reset();
          }
          ws.request(1);
          return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int status, String reason) {
          if (ws == socket) closedReason = reason == null ? "" : reason;
          return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
          if (ws == socket) closedReason = "";
        }
      }).get(timeout > 0 ? timeout : 60, TimeUnit.SECONDS);
    } catch (Exception e) {
      throw new ProtocolException(e, 1001, "Cannot open the WebSocket " + url + ": " + ProtocolException.describe(e));
    }
    connected = true;
  }

  public void send(byte[] data) {
    if (!connected) throw new ProtocolException(1001, "Not connected.");
    try {
      socket.sendBinary(ByteBuffer.wrap(data), true).get(timeout > 0 ? timeout : 60, TimeUnit.SECONDS);
    } catch (Exception e) {
      throw new ProtocolException(e, 1001, "WebSocket send failed: " + ProtocolException.describe(e));
    }
    bytesSent = data.length;
  }

  /** Hands the frames received so far to the client, waiting up to timeoutMillis (at least 50 ms) for the first. */
  public void doEvents(int timeoutMillis) {
    byte[] data;
    try {
      data = received.poll(Math.max(timeoutMillis, 50), TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return;
    }
    while (data != null) {
      client.onDataReceived(data, false);
      if (lastError != null) {
        ProtocolException e = lastError;
        shutdown(false, true);
        throw e;
      }
      data = received.poll();
    }
    if (closedReason != null && connected) {
      connected = false;
      socket = null;
      client.onDisconnected(0, closedReason);
    }
  }

  /** An error found while the client handled received data: doEvents closes and throws it. */
  public void handleError(Exception e) {
    lastError = e instanceof ProtocolException ? (ProtocolException) e : new ProtocolException(e);
    client.onError(lastError.getCode(), lastError.getMessage());
  }

  public void disconnect() {
    shutdown(false, false);
  }

  public void shutdown(boolean linger, boolean force) {
    boolean was = connected;
    connected = false;
    if (socket != null) {
      if (force) socket.abort();
      else socket.sendClose(WebSocket.NORMAL_CLOSURE, "");
      socket = null;
    }
    if (was) client.onDisconnected(0, "");
  }
}
