package IxriRo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Builds a key from a sequence of values: the SHA-256 hex of the values, each ended by a zero
 * character, so that the key can also serve as a file name.
 */
class CacheKeyBuilder {
  private final StringBuilder values = new StringBuilder();

  public CacheKeyBuilder append(String value) {
    values.append(value == null ? "" : value).append('\u0000');
    return this;
  }

  public CacheKeyBuilder add(String value) {
    return append(value);
  }

  public String build() {
    byte[] digest;
    try {
      digest = MessageDigest.getInstance("SHA-256").digest(values.toString().getBytes(StandardCharsets.UTF_8));
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
    StringBuilder hex = new StringBuilder();
    for (byte b : digest) hex.append(String.format("%02x", b));
    return hex.toString();
  }
}
