package IxriRo;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/*
 * Stand-in for the product's licence information: only the node id of this machine, which a
 * licence request names. The id is the first 8 bytes, in hex, of the SHA-256 of the host name.
 */
public final class LicenseInfo {
  private LicenseInfo() {
  }

  public static String LIC_GETNODEID() {
    try {
      String host = InetAddress.getLocalHost().getHostName();
      byte[] d = MessageDigest.getInstance("SHA-256").digest(host.getBytes(StandardCharsets.UTF_8));
      return StringUtils.toHex(java.util.Arrays.copyOf(d, 8)).toUpperCase();
    } catch (Exception e) {
      return "";
    }
  }
}
