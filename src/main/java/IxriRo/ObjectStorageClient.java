package IxriRo;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Client of an S3-style object storage REST service (path-style URLs: base/bucket/key). Buckets
 * and objects are listed, created, read, written, copied and deleted; a listing pages with the
 * marker the service hands back. Object data is read from and written to the local file when one
 * is set. The base URL is a setting (setBaseUrl), so the client can be pointed at any host; an IAM
 * access token, when set, goes in the Authorization header.
 */
class ObjectStorageClient {
  protected final Object owner;
  protected final Object settings;
  private String baseUrl = "https://s3.us.cloud-object-storage.appdomain.cloud";
  private String accessToken = "";
  private String bucket = "";
  private String delimiter = "";
  private String prefix = "";
  private String marker = "";
  private String nextMarker = "";
  private boolean usePrefix = false;
  private String localFile = "";
  private final Vector<StorageObject> objects = new Vector<>();
  private final Vector<String> buckets = new Vector<>();

  public ObjectStorageClient(Object owner, Object settings) {
    this.owner = owner;
    this.settings = settings;
  }

  public void setBaseUrl(String url) {
    baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
  }

  public void setAccessToken(String token) {
    accessToken = token;
  }

  public void setBucket(String name) {
    bucket = name;
  }

  public void setDelimiter(String value) {
    delimiter = value;
  }

  public void setPrefix(String value) {
    prefix = value;
  }

  public void setMarker(String value) {
    marker = value;
  }

  public void setUsePrefix(boolean value) {
    usePrefix = value;
  }

  /** The file an object is downloaded to and uploaded from; empty: no data. */
  public void setLocalFile(String path) {
    localFile = path;
  }

  public String getNextMarker() {
    return nextMarker;
  }

  public Vector<StorageObject> getObjects() {
    return objects;
  }

  public Vector<String> getBuckets() {
    return buckets;
  }

  protected int lengthOf(String s) {
    return s == null ? 0 : s.length();
  }

  public void listBuckets() {
    buckets.clear();
    NodeList names = parse(send("GET", "/", null, null)).getElementsByTagName("Name");
    for (int i = 0; i < names.getLength(); i++) {
      buckets.add(names.item(i).getTextContent());
    }
  }

  public void createBucket() {
    send("PUT", "/" + bucket, null, new byte[0]);
  }

  public void deleteBucket() {
    send("DELETE", "/" + bucket, null, null);
  }

  /**
   * Lists one page of the current bucket. A call that starts without a marker starts a new list;
   * each page continues from the marker of the last, and the next marker stays empty after the
   * last page.
   */
  public void listObjects() {
    if (lengthOf(marker) == 0) {
      objects.clear();
    }
    StringBuilder q = new StringBuilder("/" + bucket + "?");
    q.append("delimiter=").append(encode(delimiter));
    q.append("&marker=").append(encode(marker));
    if (usePrefix || lengthOf(prefix) > 0) {
      q.append("&prefix=").append(encode(prefix));
    }
    Document doc = parse(send("GET", q.toString(), null, null));
    NodeList contents = doc.getElementsByTagName("Contents");
    String last = "";
    for (int i = 0; i < contents.getLength(); i++) {
      Element e = (Element) contents.item(i);
      last = text(e, "Key");
      objects.add(new StorageObject(last, Long.parseLong(text(e, "Size")), text(e, "LastModified")));
    }
    NodeList common = doc.getElementsByTagName("CommonPrefixes");
    for (int i = 0; i < common.getLength(); i++) {
      objects.add(new StorageObject(text((Element) common.item(i), "Prefix"), 0, ""));
    }
    boolean truncated = "true".equals(text(doc.getDocumentElement(), "IsTruncated"));
    String next = text(doc.getDocumentElement(), "NextMarker");
    nextMarker = truncated ? (next.length() > 0 ? next : last) : "";
    marker = nextMarker;
  }

  /** Fails with a ProtocolException when the object does not exist. */
  public void getObjectInfo(String name) {
    send("HEAD", objectPath(bucket, name), null, null);
  }

  public void getObject(String name) {
    byte[] data = send("GET", objectPath(bucket, name), null, null);
    if (lengthOf(localFile) > 0) {
      try (OutputStream out = new FileOutputStream(localFile)) {
        out.write(data);
      } catch (IOException e) {
        throw new ProtocolException(e);
      }
    }
  }

  public void putObject(String name) {
    byte[] data = new byte[0];
    if (lengthOf(localFile) > 0 && !name.endsWith("/")) {
      try (InputStream in = new FileInputStream(localFile)) {
        data = in.readAllBytes();
      } catch (IOException e) {
        throw new ProtocolException(e);
      }
    }
    send("PUT", objectPath(bucket, name), null, data);
  }

  public void deleteObject(String name) {
    send("DELETE", objectPath(bucket, name), null, null);
  }

  /** Copies an object of the current bucket to targetBucket/targetName on the service. */
  public void copyObject(String name, String targetBucket, String targetName) {
    send("PUT", objectPath(targetBucket, targetName), objectPath(bucket, name), new byte[0]);
  }

  private static String objectPath(String bucket, String name) {
    StringBuilder sb = new StringBuilder("/").append(bucket);
    for (String part : name.split("/", -1)) {
      sb.append('/').append(encode(part).replace("+", "%20"));
    }
    return sb.toString();
  }

  private static String encode(String s) {
    return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
  }

  private static String text(Element e, String tag) {
    NodeList l = e.getElementsByTagName(tag);
    return l.getLength() == 0 ? "" : l.item(0).getTextContent();
  }

  static Document parse(byte[] xml) {
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setFeature("http://xml.org/sax/features/external-general-entities", false);
      f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      f.setXIncludeAware(false);
      f.setExpandEntityReferences(false);
      return f.newDocumentBuilder()
          .parse(new java.io.ByteArrayInputStream(xml));
    } catch (Exception e) {
      throw new ProtocolException(e);
    }
  }

  /** One request; a status of 300 or more fails with that status as the code. */
  private byte[] send(String method, String path, String copySource, byte[] body) {
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + path).openConnection();
      c.setRequestMethod(method);
      if (lengthOf(accessToken) > 0) {
        c.setRequestProperty("Authorization", "Bearer " + accessToken);
      }
      if (copySource != null) {
        c.setRequestProperty("x-amz-copy-source", copySource);
      }
      return exchange(c, method, path, body);
    } catch (IOException e) {
      throw new ProtocolException(e);
    }
  }

  /** Sends body on c and reads the answer; a status of 300 or more fails with that status as the code. */
  static byte[] exchange(HttpURLConnection c, String method, String path, byte[] body) throws IOException {
    try {
      if (body != null) {
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
          os.write(body);
        }
      }
      int status = c.getResponseCode();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (InputStream in = status >= 300 ? c.getErrorStream() : c.getInputStream()) {
        if (in != null) {
          in.transferTo(out);
        }
      }
      if (status >= 300) {
        throw new ProtocolException(status, method + " " + path + ": " + status + " " + out);
      }
      return out.toByteArray();
    } finally {
      c.disconnect();
    }
  }
}
