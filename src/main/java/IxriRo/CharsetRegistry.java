package IxriRo;

import java.nio.charset.Charset;

/**
 * The Java charsets the driver can use, looked up by name or alias.
 */
public final class CharsetRegistry {
  private final Charset charset;

  private CharsetRegistry(Charset charset) {
    this.charset = charset;
  }

  /** The entry for a charset name or alias, or null when Java has no such charset. */
  public static CharsetRegistry lookup(String name) {
    try {
      return name != null && Charset.isSupported(name) ? new CharsetRegistry(Charset.forName(name)) : null;
    } catch (java.nio.charset.IllegalCharsetNameException e) {
      return null;
    }
  }

  public Charset getCharset() {
    return charset;
  }

  public String getJavaName() {
    return charset.name();
  }
}
