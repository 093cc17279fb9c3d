package IxriRo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the bundled S3 component (not available), with the members that
 * JdbcConnection.S3ClientSession calls: it reads one object from a bucket over HTTPS with AWS
 * Signature Version 4, the credentials given as keys or, with UseEC2RoleCreds=true, read from the
 * instance metadata service (IMDSEndpoint, IMDSVersion). S3Endpoint points it at another server
 * (e.g. a local one); without keys the request goes unsigned. Firewall settings are kept but not
 * used; a proxy server is used for HTTP(S).
 */
public class S3Client {
  private final S3ClientListener listener;
  private final Map<String, String> config = new HashMap<>();
  private boolean useSsl = true;
  private String accessKey;
  private String secretKey;
  private String bucket;
  private String region = "us-east-1";
  private String proxyServer;
  private int proxyPort;
  private int timeoutMillis = 60000;
  private byte[] objectData;

  public S3Client(S3ClientListener listener) {
    this.listener = listener;
  }

  /** "name=value" sets a setting and returns ""; a bare name returns its value ("" when unset). */
  public String config(String setting) {
    int eq = setting.indexOf('=');
    if (eq < 0) return config.getOrDefault(setting.trim().toLowerCase(), "");
    config.put(setting.substring(0, eq).trim().toLowerCase(), setting.substring(eq + 1).trim());
    return "";
  }

  public void setUseSsl(boolean useSsl) { this.useSsl = useSsl; }
  public void setSslProvider(int provider) { config.put("sslprovider", String.valueOf(provider)); }
  public void setServiceProvider(String provider) { config.put("serviceprovider", provider); }
  public void setAccessKey(String accessKey) { this.accessKey = accessKey; }
  public void setSecretKey(String secretKey) { this.secretKey = secretKey; }
  public void setBucket(String bucket) { this.bucket = bucket; }
  public void setRegion(String region) { if (!StringUtils.isNullOrEmpty(region)) this.region = region; }
  public void setTimeout(int millis) { this.timeoutMillis = millis; }
  public void setFirewallHost(String v) { config.put("firewallhost", v); }
  public void setFirewallType(String v) { config.put("firewalltype", v); }
  public void setFirewallUser(String v) { config.put("firewalluser", v); }
  public void setFirewallPassword(String v) { config.put("firewallpassword", v); }
  public void setFirewallPort(int v) { config.put("firewallport", String.valueOf(v)); }
  public void setProxyAutoDetect(boolean v) throws CodedException { config.put("proxyautodetect", String.valueOf(v)); }
  public void setProxyAuthScheme(String v) { config.put("proxyauthscheme", v); }
  public void setProxySsl(String v) { config.put("proxyssl", v); }
  public void setProxyServer(String v) { this.proxyServer = v; }
  public void setProxyUser(String v) { config.put("proxyuser", v); }
  public void setProxyPassword(String v) { config.put("proxypassword", v); }
  public void setProxyPort(int v) { this.proxyPort = v; }

  /** The region a bucket lives in, from the x-amz-bucket-region header S3 sends even on errors. */
  public String getBucketRegion() throws Exception {
    HttpResponse<byte[]> response = send("HEAD", "", null);
    String found = response.headers().firstValue("x-amz-bucket-region").orElse(null);
    if (found == null && response.statusCode() >= 300) throw fail(response);
    return found == null ? region : found;
  }

  public void getObject(String key) throws Exception {
    HttpResponse<byte[]> response = send("GET", key, null);
    if (response.statusCode() != 200) throw fail(response);
    objectData = response.body();
  }

  public byte[] getObjectData() {
    return objectData;
  }

  private CodedException fail(HttpResponse<byte[]> response) {
    String text = new String(response.body() == null ? new byte[0] : response.body(), StandardCharsets.UTF_8);
    if (listener != null) listener.onError(response.statusCode(), text);
    return new CodedException("S3", "S3 request failed with status " + response.statusCode() + ": " + text);
  }

  private HttpResponse<byte[]> send(String method, String key, byte[] body) throws Exception {
    String endpoint = config.get("s3endpoint");
    String host;
    String path;
    URI uri;
    if (StringUtils.isNullOrEmpty(endpoint)) {
      host = bucket + ".s3." + region + ".amazonaws.com";
      path = "/" + encodePath(key);
      uri = URI.create((useSsl ? "https://" : "http://") + host + path);
    } else {
      URI base = URI.create(endpoint);
      host = base.getAuthority();
      path = "/" + bucket + "/" + encodePath(key);
      uri = URI.create(base.getScheme() + "://" + host + path);
    }
    HttpRequest.Builder request = HttpRequest.newBuilder(uri).timeout(Duration.ofMillis(timeoutMillis))
        .method(method, HttpRequest.BodyPublishers.noBody());
    String[] credentials = credentials();
    if (credentials != null) sign(request, method, host, path, credentials);
    return client().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  private HttpClient client() {
    HttpClient.Builder b = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(timeoutMillis));
    if (!StringUtils.isNullOrEmpty(proxyServer)) b.proxy(ProxySelector.of(new InetSocketAddress(proxyServer, proxyPort > 0 ? proxyPort : 80)));
    return b.build();
  }

  /** access key, secret key, session token (may be null); null when the request goes unsigned. */
  private String[] credentials() throws Exception {
    if ("true".equalsIgnoreCase(config.get("useec2rolecreds"))) return instanceCredentials();
    if (StringUtils.isNullOrEmpty(accessKey) || StringUtils.isNullOrEmpty(secretKey)) return null;
    String token = config.get("sessiontoken");
    return new String[] {accessKey, secretKey, StringUtils.isNullOrEmpty(token) || "null".equals(token) ? null : token};
  }

  private String[] instanceCredentials() throws Exception {
    String imds = config.getOrDefault("imdsendpoint", "http://169.254.169.254");
    HttpClient http = client();
    String token = null;
    if (!"1".equals(config.get("imdsversion"))) {
      HttpRequest put = HttpRequest.newBuilder(URI.create(imds + "/latest/api/token")).timeout(Duration.ofMillis(timeoutMillis))
          .header("X-aws-ec2-metadata-token-ttl-seconds", "21600").PUT(HttpRequest.BodyPublishers.noBody()).build();
      HttpResponse<String> r = http.send(put, HttpResponse.BodyHandlers.ofString());
      if (r.statusCode() != 200) throw new IOException("IMDS token request failed: " + r.statusCode());
      token = r.body();
    }
    String base = imds + "/latest/meta-data/iam/security-credentials/";
    String role = get(http, base, token).trim().split("\n")[0];
    String json = get(http, base + role, token);
    return new String[] {jsonValue(json, "AccessKeyId"), jsonValue(json, "SecretAccessKey"), jsonValue(json, "Token")};
  }

  private String get(HttpClient http, String url, String token) throws Exception {
    HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMillis(timeoutMillis));
    if (token != null) b.header("X-aws-ec2-metadata-token", token);
    HttpResponse<String> r = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    if (r.statusCode() != 200) throw new IOException("IMDS request failed: " + r.statusCode() + " " + url);
    return r.body();
  }

  private static String jsonValue(String json, String name) {
    Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
    return m.find() ? m.group(1) : null;
  }

  /** AWS Signature Version 4 over the host, the empty-body hash, the date and the session token. */
  private void sign(HttpRequest.Builder request, String method, String host, String path, String[] credentials) throws Exception {
    ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
    String amzDate = now.format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'"));
    String date = amzDate.substring(0, 8);
    String payloadHash = hex(MessageDigest.getInstance("SHA-256").digest(new byte[0]));
    String signedHeaders = "host;x-amz-content-sha256;x-amz-date" + (credentials[2] != null ? ";x-amz-security-token" : "");
    String canonicalHeaders = "host:" + host + "\nx-amz-content-sha256:" + payloadHash + "\nx-amz-date:" + amzDate + "\n"
        + (credentials[2] != null ? "x-amz-security-token:" + credentials[2] + "\n" : "");
    String canonical = method + "\n" + path + "\n\n" + canonicalHeaders + "\n" + signedHeaders + "\n" + payloadHash;
    String scope = date + "/" + region + "/s3/aws4_request";
    String toSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n"
        + hex(MessageDigest.getInstance("SHA-256").digest(canonical.getBytes(StandardCharsets.UTF_8)));
    byte[] key = hmac(("AWS4" + credentials[1]).getBytes(StandardCharsets.UTF_8), date);
    key = hmac(hmac(hmac(key, region), "s3"), "aws4_request");
    String signature = hex(hmac(key, toSign));
    request.header("x-amz-date", amzDate).header("x-amz-content-sha256", payloadHash)
        .header("Authorization", "AWS4-HMAC-SHA256 Credential=" + credentials[0] + "/" + scope
            + ", SignedHeaders=" + signedHeaders + ", Signature=" + signature);
    if (credentials[2] != null) request.header("x-amz-security-token", credentials[2]);
  }

  private static byte[] hmac(byte[] key, String data) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
  }

  private static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) sb.append(String.format("%02x", b));
    return sb.toString();
  }

  private static String encodePath(String key) {
    StringBuilder sb = new StringBuilder();
    for (String part : key.split("/", -1)) {
      if (sb.length() > 0) sb.append('/');
      sb.append(URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20").replace("%7E", "~"));
    }
    return sb.toString();
  }
}
