/*
 * Describes a named character set together with its max and min length values, and resolves the
 * actual Charset through CharsetRegistry on first use, caching it.
 */
package IxriRo;

import java.nio.charset.Charset;

public class CharsetInfo
{
  private Charset charset;
  private String name;
  
  /**
   * Looks the name up only while the cache is empty. An unknown name throws a coded error and
   * leaves the cache null, so a later call retries the lookup.
   */
  public Charset getCharset() throws Exception {
    if (this.charset == null) {
      CharsetRegistry ce = CharsetRegistry.lookup(this.name);
      if (ce == null) {
        throw ErrorFactory.toCodedException(MessageCatalog.buildErrorRecord("The Charset {0} is not supported", this.name).buildDefaults());
      } 
      this.charset = ce.getCharset();
    } 
    return this.charset;
  }
  /**
   * Compares case-insensitively; a null argument gives false.
   */
  public boolean isNamed(String name) {
    return (name != null && name.equalsIgnoreCase(this.name));
  }
  
  public String getJavaName() throws Exception {
    CharsetRegistry ce = CharsetRegistry.lookup(this.name);
    if (ce == null) {
      throw ErrorFactory.toCodedException(MessageCatalog.buildErrorRecord("The Charset {0} is not supported", this.name).buildDefaults());
    } 
    return ce.getJavaName();
  }
  
  private String javaName;
  private int maxLength;
  private int minLength;
  public CharsetInfo(String name, String javaName, int maxLength, int minLength) {
    this.name = name;
    this.javaName = javaName;
    this.maxLength = maxLength;
    this.minLength = minLength;
  }
  
  public int getMaxLength() {
    return this.maxLength;
  }
  public int getMinLength() {
    return this.minLength;
  }
}
