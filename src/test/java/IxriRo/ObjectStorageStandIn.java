package IxriRo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stand-in for an S3-style object storage service (the IBM Cloud Object Storage / S3 REST API that
 * ObjectStorageClient calls), on 127.0.0.1: path-style buckets and objects kept in memory; list
 * with prefix, delimiter and marker (pages of maxKeys), HEAD, GET, PUT, copy (x-amz-copy-source),
 * DELETE.
 */
class ObjectStorageStandIn {
  final HttpServer server;
  final Map<String, TreeMap<String, byte[]>> buckets = new TreeMap<>();
  int maxKeys = 1000;

  ObjectStorageStandIn() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  private void handle(HttpExchange x) throws IOException {
    String path = x.getRequestURI().getRawPath();
    String[] parts = path.substring(1).split("/", 2);
    String bucket = URLDecoder.decode(parts[0], StandardCharsets.UTF_8);
    String key = parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : null;
    byte[] body = x.getRequestBody().readAllBytes();
    String m = x.getRequestMethod();
    TreeMap<String, byte[]> b = buckets.get(bucket);
    if (bucket.isEmpty()) {
      StringBuilder sb = new StringBuilder("<ListAllMyBucketsResult><Buckets>");
      buckets.keySet().forEach(n -> sb.append("<Bucket><Name>").append(n).append("</Name></Bucket>"));
      reply(x, 200, sb.append("</Buckets></ListAllMyBucketsResult>").toString().getBytes());
    } else if (key == null && m.equals("PUT")) {
      buckets.putIfAbsent(bucket, new TreeMap<>());
      reply(x, 200, new byte[0]);
    } else if (b == null) {
      reply(x, 404, "<Error><Code>NoSuchBucket</Code></Error>".getBytes());
    } else if (key == null && m.equals("DELETE")) {
      buckets.remove(bucket);
      reply(x, 204, null);
    } else if (key == null) {
      list(x, b, query(x));
    } else if (m.equals("PUT")) {
      String src = x.getRequestHeaders().getFirst("x-amz-copy-source");
      if (src != null) {
        String[] s = URLDecoder.decode(src, StandardCharsets.UTF_8).substring(1).split("/", 2);
        body = buckets.get(s[0]).get(s[1]);
      }
      b.put(key, body);
      reply(x, 200, new byte[0]);
    } else if (!b.containsKey(key)) {
      reply(x, m.equals("DELETE") ? 204 : 404, null);
    } else if (m.equals("DELETE")) {
      b.remove(key);
      reply(x, 204, null);
    } else {
      reply(x, 200, m.equals("HEAD") ? null : b.get(key));
    }
  }

  private void list(HttpExchange x, TreeMap<String, byte[]> b, Map<String, String> q) throws IOException {
    String prefix = q.getOrDefault("prefix", ""), delim = q.getOrDefault("delimiter", "");
    String marker = q.getOrDefault("marker", "");
    StringBuilder sb = new StringBuilder("<ListBucketResult>");
    TreeSet<String> common = new TreeSet<>();
    int n = 0;
    String last = null;
    for (Map.Entry<String, byte[]> e : b.tailMap(marker, false).entrySet()) {
      String k = e.getKey();
      if (!k.startsWith(prefix)) continue;
      if (n == maxKeys) {
        sb.append("<IsTruncated>true</IsTruncated><NextMarker>").append(last).append("</NextMarker>");
        break;
      }
      int d = delim.isEmpty() ? -1 : k.indexOf(delim, prefix.length());
      if (d >= 0) {
        common.add(k.substring(0, d + 1));
      } else {
        sb.append("<Contents><Key>").append(k).append("</Key><Size>").append(e.getValue().length)
            .append("</Size><LastModified>2026-01-01T00:00:00.000Z</LastModified></Contents>");
      }
      last = k;
      n++;
    }
    common.forEach(p -> sb.append("<CommonPrefixes><Prefix>").append(p).append("</Prefix></CommonPrefixes>"));
    reply(x, 200, sb.append("</ListBucketResult>").toString().getBytes());
  }

  static Map<String, String> query(HttpExchange x) {
    Map<String, String> q = new HashMap<>();
    String raw = x.getRequestURI().getRawQuery();
    if (raw != null) {
      for (String p : raw.split("&")) {
        String[] kv = p.split("=", 2);
        q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
      }
    }
    return q;
  }

  static void reply(HttpExchange x, int status, byte[] body) throws IOException {
    x.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
    if (body != null && body.length > 0) {
      x.getResponseBody().write(body);
    }
    x.close();
  }
}
