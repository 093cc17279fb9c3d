package IxriRo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Client of the Azure Blob Storage REST API: containers and blobs are listed (page by page with
 * the marker the service hands back), created, copied and deleted. Blob data is read from the
 * local file when one is set. The account URL is a setting (setBaseUrl); a SAS token, when set, is
 * added to each request.
 */
class AzureBlobClient {
  protected final Object owner;
  protected final Object schemas;
  /** When false, an upload onto an existing blob fails. */
  protected boolean overwrite = false;
  private String baseUrl = "https://account.blob.core.windows.net";
  private String sasToken = "";
  private String container = "";
  private String delimiter = "";
  private String prefix = "";
  private boolean filterByPrefix = false;
  private String localFile = "";
  private String containerMarker = "";
  private String blobMarker = "";
  /** The last response's x-ms-copy-status: pending while a copy runs, then success, failed or aborted. */
  private String copyStatus;
  private final Vector<String> containers = new Vector<>();
  private final Vector<BlobEntry> blobs = new Vector<>();

  public AzureBlobClient(Object owner, Object schemas) {
    this.owner = owner;
    this.schemas = schemas;
  }

  public void setBaseUrl(String url) { baseUrl = url; }
  public void setSasToken(String token) { sasToken = token; }
  public void setOverwrite(boolean value) { overwrite = value; }
  public void setContainer(String name) { container = name; }
  public void setDelimiter(String value) { delimiter = value; }
  public void setPrefix(String value) { prefix = value; }
  public void setFilterByPrefix(boolean value) { filterByPrefix = value; }
  public void setLocalFile(String path) { localFile = path; }
  public String getContainerMarker() { return containerMarker; }
  public String getBlobMarker() { return blobMarker; }
  public Vector<String> getContainers() { return containers; }
  public Vector<BlobEntry> getBlobs() { return blobs; }

  protected static int safeLength(String s) {
    return s == null ? 0 : s.length();
  }

  /** One page of the account's containers; the first page (no marker) clears the list. */
  public void listContainers() {
    if (safeLength(containerMarker) == 0) {
      containers.clear();
    }
    Document doc = ObjectStorageClient.parse(send("GET", "/?comp=list&marker=" + enc(containerMarker), null, null));
    NodeList names = doc.getElementsByTagName("Name");
    for (int i = 0; i < names.getLength(); i++) {
      containers.add(names.item(i).getTextContent());
    }
    containerMarker = text(doc.getDocumentElement(), "NextMarker");
  }

  /**
   * One page of the current container's blobs under the prefix; with a delimiter, virtual folders
   * come as entries ending in it. The first page (no marker) clears the list.
   */
  public void listBlobs() {
    if (safeLength(blobMarker) == 0) {
      blobs.clear();
    }
    StringBuilder q = new StringBuilder("/" + enc(container) + "?restype=container&comp=list");
    q.append("&prefix=").append(enc(prefix)).append("&delimiter=").append(enc(delimiter));
    q.append("&marker=").append(enc(blobMarker));
    Document doc = ObjectStorageClient.parse(send("GET", q.toString(), null, null));
    for (String tag : new String[] {"Blob", "BlobPrefix"}) {
      NodeList l = doc.getElementsByTagName(tag);
      for (int i = 0; i < l.getLength(); i++) {
        Element e = (Element) l.item(i);
        String name = text(e, "Name");
        String size = text(e, "Content-Length");
        if (!filterByPrefix || name.startsWith(prefix)) {
          blobs.add(new BlobEntry(name, size.isEmpty() ? 0 : Long.parseLong(size)));
        }
      }
    }
    blobMarker = text(doc.getDocumentElement(), "NextMarker");
  }

  public void createContainer() {
    send("PUT", "/" + enc(container) + "?restype=container", null, new byte[0]);
  }

  public void deleteContainer() {
    send("DELETE", "/" + enc(container) + "?restype=container", null, null);
  }

  /** Fails with a ProtocolException when the blob does not exist. */
  public void getBlobProperties(String name) {
    send("HEAD", blobPath(container, name), null, null);
  }

  /** Deletes the blob; snapshots 1 deletes its snapshots too. */
  public void deleteBlob(String name, int snapshots) {
    send("DELETE", blobPath(container, name), snapshots == 1 ? "x-ms-delete-snapshots:include" : null, null);
  }

  /** Deletes every blob of the folder (the blobs named with it and "/" before). */
  public void removeFolder(String name) {
    String folder = name.endsWith("/") ? name : name + "/";
    String oldPrefix = prefix, oldDelimiter = delimiter;
    prefix = folder;
    delimiter = "";
    blobMarker = "";
    try {
      do {
        listBlobs();
      } while (safeLength(blobMarker) > 0);
    } finally {
      prefix = oldPrefix;
      delimiter = oldDelimiter;
    }
    for (BlobEntry b : new Vector<>(blobs)) {
      deleteBlob(b.getName(), 0);
    }
  }

  /**
   * Writes a block blob from the local file: length bytes from offset, or the whole file when
   * length is -1. A name ending in "/" (a folder) or no local file writes an empty blob.
   */
  public void putBlob(String name, int offset, int length) {
    byte[] data = new byte[0];
    if (safeLength(localFile) > 0 && !name.endsWith("/")) {
      try {
        byte[] all = Files.readAllBytes(Paths.get(localFile));
        int end = length < 0 ? all.length : Math.min(all.length, offset + length);
        data = java.util.Arrays.copyOfRange(all, offset, end);
      } catch (IOException e) {
        throw new ProtocolException(e);
      }
    }
    send("PUT", blobPath(container, name), "x-ms-blob-type:BlockBlob" + (overwrite ? "" : "\nIf-None-Match:*"), data);
  }

  /**
   * Copies the blob of the current container to the target container under the new name, then deletes it
   * once the copy has succeeded; while the copy is pending, the target's properties are read each second.
   */
  public void moveBlob(String name, String newName, String targetContainer) {
    send("PUT", blobPath(targetContainer, newName), "x-ms-copy-source:" + baseUrl + blobPath(container, name),
        new byte[0]);
    while ("pending".equals(copyStatus)) {
      try { Thread.sleep(1000); } catch (InterruptedException e) { throw new ProtocolException(e); }
      send("HEAD", blobPath(targetContainer, newName), null, null);
    }
    if (copyStatus != null && !copyStatus.equals("success")) {
      throw new ProtocolException("The copy of " + name + " ended " + copyStatus + "; the blob is kept.");
    }
    deleteBlob(name, 0);
  }

  private static String blobPath(String container, String name) {
    StringBuilder sb = new StringBuilder("/").append(enc(container));
    for (String part : name.split("/", -1)) {
      sb.append('/').append(enc(part));
    }
    return sb.toString();
  }

  private static String enc(String s) {
    return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8).replace("+", "%20");
  }

  private static String text(Element e, String tag) {
    NodeList l = e.getElementsByTagName(tag);
    return l.getLength() == 0 ? "" : l.item(0).getTextContent();
  }

  /**
   * One request with optional "name:value" headers separated by newlines; a status of 300 or more
   * fails with it.
   */
  private byte[] send(String method, String path, String header, byte[] body) {
    try {
      String sas = safeLength(sasToken) == 0 ? "" : (path.contains("?") ? "&" : "?") + sasToken;
      HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + path + sas).openConnection();
      c.setRequestMethod(method);
      c.setRequestProperty("x-ms-version", "2020-10-02");
      if (header != null) {
        for (String h : header.split("\n")) {
          int at = h.indexOf(':');
          c.setRequestProperty(h.substring(0, at), h.substring(at + 1));
        }
      }
      byte[] out = ObjectStorageClient.exchange(c, method, path, body);
      copyStatus = c.getHeaderField("x-ms-copy-status");
      return out;
    } catch (IOException e) {
      throw new ProtocolException(e);
    }
  }
}
