/*
 * Exposes a single int-valued size() query to its implementers.
 */
package IxriRo;

public interface CountableSource {
  public int size();
}
