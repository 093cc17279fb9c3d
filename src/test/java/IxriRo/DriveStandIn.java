package IxriRo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Google Drive v3 REST API that DriveClient calls, on 127.0.0.1: files kept in
 * memory (id, name, mimeType, one parent, trashed, data); get, list by "'id' in parents and
 * trashed=false" in pages of pageSize, create, PATCH (X-HTTP-Method-Override: name, trashed,
 * addParents/removeParents), delete, and resumable upload sessions taking Content-Range chunks.
 */
class DriveStandIn {
  static class F {
    String id, name, mime = "application/octet-stream", parent = "";
    boolean trashed;
    byte[] data = new byte[0];
  }

  final HttpServer server;
  final Map<String, F> files = new LinkedHashMap<>();
  final Map<String, F> sessions = new LinkedHashMap<>();
  int pageSize = 100;
  int chunks = 0;
  private int next = 1;

  DriveStandIn() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
    server.start();
    F root = new F();
    root.id = "root-id";
    root.name = "My Drive";
    root.mime = "application/vnd.google-apps.folder";
    files.put(root.id, root);
  }

  String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  private static String field(String json, String name) {
    Matcher m = Pattern.compile("\"" + name + "\":\\[?(\"([^\"]*)\"|true|false)").matcher(json);
    return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : null;
  }

  private static String json(F f) {
    return "{\"id\":\"" + f.id + "\",\"name\":\"" + f.name + "\",\"mimeType\":\"" + f.mime
        + "\",\"parents\":[\"" + f.parent + "\"]}";
  }

  private F create(String meta) {
    F f = new F();
    f.id = "id" + next++;
    f.name = field(meta, "name");
    f.parent = field(meta, "parents") == null ? "root-id" : field(meta, "parents");
    if (field(meta, "mimeType") != null) f.mime = field(meta, "mimeType");
    return f;
  }

  private void handle(HttpExchange x) throws IOException {
    String path = x.getRequestURI().getPath();
    Map<String, String> q = ObjectStorageStandIn.query(x);
    String m = x.getRequestMethod();
    if ("PATCH".equals(x.getRequestHeaders().getFirst("X-HTTP-Method-Override"))) m = "PATCH";
    byte[] raw = x.getRequestBody().readAllBytes();
    String body = new String(raw, StandardCharsets.UTF_8);
    if (path.equals("/upload/drive/v3/files")) {
      String s = "s" + next++;
      sessions.put(s, create(body));
      x.getResponseHeaders().add("Location", url() + "/upload/session/" + s);
      ObjectStorageStandIn.reply(x, 200, null);
      return;
    }
    if (path.startsWith("/upload/session/")) {
      F f = sessions.get(path.substring(16));
      String[] range = x.getRequestHeaders().getFirst("Content-Range").split("[ /-]");
      byte[] all = new byte[Integer.parseInt(range[range.length - 1])];
      System.arraycopy(f.data, 0, all, 0, f.data.length);
      if (raw.length > 0) System.arraycopy(raw, 0, all, Integer.parseInt(range[1]), raw.length);
      f.data = all;
      chunks++;
      if (range[1].equals("*") || Integer.parseInt(range[2]) + 1 == all.length) {
        files.put(f.id, f);
        ObjectStorageStandIn.reply(x, 200, json(f).getBytes());
      } else {
        ObjectStorageStandIn.reply(x, 308, null);
      }
      return;
    }
    String id = path.length() > "/drive/v3/files/".length() ? path.substring(16) : null;
    if (id != null && id.equals("root")) id = "root-id";
    F f = id == null ? null : files.get(id);
    if (id == null && m.equals("GET")) {
      Matcher pm = Pattern.compile("'([^']*)' in parents").matcher(q.getOrDefault("q", ""));
      String parent = pm.find() ? pm.group(1) : null;
      List<F> hits = new ArrayList<>();
      for (F c : files.values()) {
        if (!c.trashed && (parent == null || parent.equals(c.parent))) hits.add(c);
      }
      int from = Integer.parseInt(q.getOrDefault("pageToken", "0"));
      StringBuilder sb = new StringBuilder("{");
      if (from + pageSize < hits.size()) sb.append("\"nextPageToken\":\"").append(from + pageSize).append("\",");
      sb.append("\"files\":[");
      for (int i = from; i < Math.min(hits.size(), from + pageSize); i++) {
        sb.append(i > from ? "," : "").append(json(hits.get(i)));
      }
      ObjectStorageStandIn.reply(x, 200, sb.append("]}").toString().getBytes());
    } else if (id == null && m.equals("POST")) {
      F c = create(body);
      files.put(c.id, c);
      ObjectStorageStandIn.reply(x, 200, json(c).getBytes());
    } else if (f == null) {
      ObjectStorageStandIn.reply(x, 404, "{\"error\":{\"code\":404}}".getBytes());
    } else if (m.equals("DELETE")) {
      files.remove(id);
      ObjectStorageStandIn.reply(x, 204, null);
    } else {
      if (m.equals("PATCH")) {
        if (field(body, "name") != null) f.name = field(body, "name");
        if ("true".equals(field(body, "trashed"))) f.trashed = true;
        if (q.containsKey("addParents")) f.parent = q.get("addParents");
      }
      ObjectStorageStandIn.reply(x, 200, json(f).getBytes());
    }
  }
}
