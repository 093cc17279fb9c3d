package IxriRo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stand-in for the Azure Blob Storage REST service that AzureBlobClient calls, on 127.0.0.1:
 * containers and block blobs kept in memory; list containers, list blobs (prefix, delimiter,
 * marker, pages of maxResults), create/delete container, PUT (and x-ms-copy-source), HEAD, DELETE.
 */
class AzureBlobStandIn {
  final HttpServer server;
  final Map<String, TreeMap<String, byte[]>> containers = new TreeMap<>();
  int maxResults = 5000;

  AzureBlobStandIn() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  private void handle(HttpExchange x) throws IOException {
    String[] parts = x.getRequestURI().getRawPath().substring(1).split("/", 2);
    String c = URLDecoder.decode(parts[0], StandardCharsets.UTF_8);
    String blob = parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : null;
    Map<String, String> q = ObjectStorageStandIn.query(x);
    String m = x.getRequestMethod();
    byte[] body = x.getRequestBody().readAllBytes();
    TreeMap<String, byte[]> blobs = containers.get(c);
    if (c.isEmpty()) {
      StringBuilder sb = new StringBuilder("<EnumerationResults><Containers>");
      containers.keySet().forEach(n -> sb.append("<Container><Name>").append(n).append("</Name></Container>"));
      ObjectStorageStandIn.reply(x, 200, sb.append("</Containers><NextMarker/></EnumerationResults>").toString().getBytes());
    } else if (blob == null && m.equals("PUT")) {
      ObjectStorageStandIn.reply(x, containers.putIfAbsent(c, new TreeMap<>()) == null ? 201 : 409, null);
    } else if (blobs == null) {
      ObjectStorageStandIn.reply(x, 404, "<Error><Code>ContainerNotFound</Code></Error>".getBytes());
    } else if (blob == null && m.equals("DELETE")) {
      containers.remove(c);
      ObjectStorageStandIn.reply(x, 202, null);
    } else if (blob == null) {
      list(x, blobs, q);
    } else if (m.equals("PUT")) {
      String src = x.getRequestHeaders().getFirst("x-ms-copy-source");
      if (src != null) {
        String[] s = URI.create(src).getPath().substring(1).split("/", 2);
        body = containers.get(s[0]).get(s[1]);
      }
      blobs.put(blob, body);
      ObjectStorageStandIn.reply(x, 201, null);
    } else if (!blobs.containsKey(blob)) {
      ObjectStorageStandIn.reply(x, 404, null);
    } else if (m.equals("DELETE")) {
      blobs.remove(blob);
      ObjectStorageStandIn.reply(x, 202, null);
    } else {
      ObjectStorageStandIn.reply(x, 200, m.equals("HEAD") ? null : blobs.get(blob));
    }
  }

  private void list(HttpExchange x, TreeMap<String, byte[]> blobs, Map<String, String> q) throws IOException {
    String prefix = q.getOrDefault("prefix", ""), delim = q.getOrDefault("delimiter", "");
    StringBuilder sb = new StringBuilder("<EnumerationResults><Blobs>");
    TreeSet<String> folders = new TreeSet<>();
    String next = "";
    int n = 0;
    for (Map.Entry<String, byte[]> e : blobs.tailMap(q.getOrDefault("marker", ""), true).entrySet()) {
      String k = e.getKey();
      if (!k.startsWith(prefix)) continue;
      if (n++ == maxResults) {
        next = k;
        break;
      }
      int d = delim.isEmpty() ? -1 : k.indexOf(delim, prefix.length());
      if (d >= 0) {
        folders.add(k.substring(0, d + 1));
      } else {
        sb.append("<Blob><Name>").append(k).append("</Name><Properties><Content-Length>")
            .append(e.getValue().length).append("</Content-Length></Properties></Blob>");
      }
    }
    folders.forEach(p -> sb.append("<BlobPrefix><Name>").append(p).append("</Name></BlobPrefix>"));
    sb.append("</Blobs><NextMarker>").append(next).append("</NextMarker></EnumerationResults>");
    ObjectStorageStandIn.reply(x, 200, sb.toString().getBytes());
  }
}
