package IxriRo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Client of the Google Drive v3 REST API: files are read, listed (with the query parameters set,
 * page by page), created, renamed, moved, trashed, deleted and uploaded (resumable, in chunks).
 * Each file listed is handed to fireEvent. The base URL is a setting (setBaseUrl); an OAuth access
 * token, when set, goes in the Authorization header.
 */
class DriveClient {
  /** A file or folder of the drive. */
  static class DriveFile {
    private String id = "";
    private String name = "";
    private String parent = "";
    private String mimeType = "";

    public String getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getParent() { return parent; }
    public void setParent(String parent) { this.parent = parent; }
    public String getMimeType() { return mimeType; }
  }

  /** A file loaded by id (loadFile). */
  static class DriveEntry extends DriveFile {
  }

  /** A file listed by listFiles. */
  static class Event {
    private final DriveFile file;

    Event(DriveFile file) {
      this.file = file;
    }

    public DriveFile getFile() { return file; }
  }

  protected final Object requestor;
  protected final Object queue;
  private String baseUrl = "https://www.googleapis.com";
  private String accessToken = "";
  private int driveMode = 0;
  private String rootFolderId = "";
  private boolean resumableUpload = false;
  private int chunkSize = 5242880;
  private String nextPageToken = "";
  private final Hashtable<String, String> queryParams = new Hashtable<>();
  private final Vector<DriveFile> files = new Vector<>();
  private final Vector<DriveEntry> loadedEntries = new Vector<>();

  public DriveClient(Object requestor, Object queue) {
    this.requestor = requestor;
    this.queue = queue;
  }

  protected void fireEvent(Event event) {
  }

  public void setBaseUrl(String url) { baseUrl = url; }
  public void setAccessToken(String token) { accessToken = token; }
  /** 0: My Drive from its root; 2: only the root folder, mapped to "/"; 3: the root folder beside the drive root. */
  public void setDriveMode(int mode) { driveMode = mode; }
  public int getDriveMode() { return driveMode; }
  public void setRootFolderId(String id) { rootFolderId = id; }
  public String getRootFolderId() { return rootFolderId; }
  public void setResumableUpload(boolean value) { resumableUpload = value; }
  public void setChunkSize(int size) { chunkSize = size; }
  public String getNextPageToken() { return nextPageToken; }
  public Hashtable<String, String> getQueryParams() { return queryParams; }
  /** A query parameter set starts a new listing at its first page. */
  public void setQueryParam(String name, String value) {
    queryParams.put(name, value);
    nextPageToken = "";
  }
  public Vector<DriveFile> getFiles() { return files; }
  public Vector<DriveEntry> getLoadedEntries() { return loadedEntries; }

  protected static int length(String s) {
    return s == null ? 0 : s.length();
  }

  /** Reads the file's fields ("*" for all) into target. */
  public void getFile(String id, String fields, DriveFile target) {
    read(json(send("GET", "/drive/v3/files/" + enc(id) + "?fields=" + enc(fields), null, null)), target);
  }

  public void loadFile(String id) {
    loadedEntries.clear();
    DriveEntry entry = new DriveEntry();
    getFile(id, "id,name,mimeType,parents", entry);
    loadedEntries.add(entry);
  }

  /**
   * One page of files for the query parameters. The first page (no page token) clears the file
   * list; the next call continues from the token the service handed back.
   */
  public void listFiles() {
    StringBuilder path = new StringBuilder("/drive/v3/files?fields=")
        .append(enc("nextPageToken,files(id,name,mimeType,parents)"));
    for (Map.Entry<String, String> e : queryParams.entrySet()) {
      path.append('&').append(enc(e.getKey())).append('=').append(enc(e.getValue()));
    }
    if (length(nextPageToken) > 0) {
      path.append("&pageToken=").append(enc(nextPageToken));
    } else {
      files.clear();
    }
    JsonNode page = json(send("GET", path.toString(), null, null));
    nextPageToken = "";
    for (JsonNode field : page.getChildren()) {
      if ("nextPageToken".equals(field.getName())) {
        nextPageToken = field.getValue();
      } else if ("files".equals(field.getName())) {
        for (JsonNode item : field.getChildren()) {
          DriveFile file = new DriveFile();
          read(item, file);
          files.add(file);
          fireEvent(new Event(file));
        }
      }
    }
  }

  /** Creates a folder in the parent and returns its id. */
  public String createFolder(String name, String parentId) {
    String body = "{\"name\":" + StringUtils.toJsonString(name, true)
        + ",\"mimeType\":\"application/vnd.google-apps.folder\",\"parents\":["
        + StringUtils.toJsonString(parentId, true) + "]}";
    DriveFile folder = new DriveFile();
    read(json(send("POST", "/drive/v3/files", "application/json", body.getBytes(StandardCharsets.UTF_8))), folder);
    return folder.getId();
  }

  /** Writes the name of the first file of the file list to the file. */
  public void updateFileMetadata(String id) {
    String body = "{\"name\":" + StringUtils.toJsonString(files.get(0).getName(), true) + "}";
    send("PATCH", "/drive/v3/files/" + enc(id), "application/json", body.getBytes(StandardCharsets.UTF_8));
  }

  /** Moves the file to the trash; addParents, when given, also files it there. */
  public void trashFile(String id, String addParents) {
    String query = length(addParents) > 0 ? "?addParents=" + enc(addParents) : "";
    send("PATCH", "/drive/v3/files/" + enc(id) + query, "application/json", "{\"trashed\":true}".getBytes());
  }

  /** Moves the file into the folder under the new name and returns its id. */
  public String moveFile(String id, String newName, String folderId) {
    DriveFile current = new DriveFile();
    getFile(id, "id,parents", current);
    String body = "{\"name\":" + StringUtils.toJsonString(newName, true) + "}";
    DriveFile moved = new DriveFile();
    read(json(send("PATCH", "/drive/v3/files/" + enc(id) + "?addParents=" + enc(folderId)
        + "&removeParents=" + enc(current.getParent()), "application/json",
        body.getBytes(StandardCharsets.UTF_8))), moved);
    return moved.getId();
  }

  public void deleteFile(String id) {
    send("DELETE", "/drive/v3/files/" + enc(id), null, null);
  }

  /** Deletes a folder at the top of the root folder (that may be a shared drive's). */
  public void deleteTopLevelFile(String id) {
    send("DELETE", "/drive/v3/files/" + enc(id) + "?supportsAllDrives=true", null, null);
  }

  /**
   * Uploads the local file into the parent of the first file of the file list and returns the new
   * id. A resumable upload sends chunkSize bytes a request; else the file goes in one request.
   */
  public String uploadFile(String localFile, String name) {
    try {
      byte[] data = Files.readAllBytes(Paths.get(localFile));
      String fileName = length(name) > 0 ? name : Paths.get(localFile).getFileName().toString();
      String parent = files.isEmpty() ? "" : files.get(0).getParent();
      String meta = "{\"name\":" + StringUtils.toJsonString(fileName, true)
          + (length(parent) > 0 ? ",\"parents\":[" + StringUtils.toJsonString(parent, true) + "]" : "") + "}";
      HttpURLConnection connection = open("POST", "/upload/drive/v3/files?uploadType=resumable", "application/json");
      connection.setRequestProperty("X-Upload-Content-Length", String.valueOf(data.length));
      String session = new String(finish(connection, meta.getBytes(StandardCharsets.UTF_8), "POST"), StandardCharsets.UTF_8);
      String location = connection.getHeaderField("Location");
      int chunk = resumableUpload ? chunkSize : Math.max(data.length, 1);
      int at = 0;
      do {
        int end = Math.min(at + chunk, data.length);
        HttpURLConnection put = (HttpURLConnection) new URL(location).openConnection();
        put.setRequestMethod("PUT");
        authorize(put);
        put.setRequestProperty("Content-Range", data.length == 0 ? "bytes */0"
            : "bytes " + at + "-" + (end - 1) + "/" + data.length);
        session = new String(finish(put, Arrays.copyOfRange(data, at, end), "PUT"), StandardCharsets.UTF_8);
        at = end;
      } while (at < data.length);
      DriveFile uploaded = new DriveFile();
      read(json(session.getBytes(StandardCharsets.UTF_8)), uploaded);
      return uploaded.getId();
    } catch (IOException e) {
      throw new ProtocolException(e);
    }
  }

  private static void read(JsonNode node, DriveFile target) {
    for (JsonNode field : node.getChildren()) {
      if ("id".equals(field.getName())) target.id = field.getValue();
      else if ("name".equals(field.getName())) target.name = field.getValue();
      else if ("mimeType".equals(field.getName())) target.mimeType = field.getValue();
      else if ("parents".equals(field.getName()) && field.getChildren().size() > 0) {
        target.parent = field.getChildren().get(0).getValue();
      }
    }
  }

  private static JsonNode json(byte[] body) {
    try {
      return JsonNodes.parseJson(new String(body, StandardCharsets.UTF_8));
    } catch (EngineException e) {
      throw new ProtocolException(e);
    }
  }

  private static String enc(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  private void authorize(HttpURLConnection connection) {
    if (length(accessToken) > 0) {
      connection.setRequestProperty("Authorization", "Bearer " + accessToken);
    }
  }

  private HttpURLConnection open(String method, String path, String contentType) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
    if (method.equals("PATCH")) {
      // HttpURLConnection knows no PATCH: the method goes in the override header.
      connection.setRequestMethod("POST");
      connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
    } else {
      connection.setRequestMethod(method);
    }
    authorize(connection);
    if (contentType != null) {
      connection.setRequestProperty("Content-Type", contentType);
    }
    return connection;
  }

  /** Sends the body and reads the answer; a status of 400 or more fails with that status. */
  private static byte[] finish(HttpURLConnection connection, byte[] body, String method) throws IOException {
    if (body != null) {
      connection.setDoOutput(true);
      connection.getOutputStream().write(body);
    }
    int status = connection.getResponseCode();
    InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (in != null) {
      in.transferTo(out);
    }
    if (status >= 400) {
      throw new ProtocolException(status, method + " " + connection.getURL().getPath() + ": " + status + " " + out);
    }
    return out.toByteArray();
  }

  private byte[] send(String method, String path, String contentType, byte[] body) {
    try {
      return finish(open(method, path, contentType), body, method);
    } catch (IOException e) {
      throw new ProtocolException(e);
    }
  }
}
