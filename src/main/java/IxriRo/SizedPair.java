/*
 * A Pair whose constructor always calls setSize(4).
 */
package IxriRo;

public class SizedPair
  extends Pair
{
  public SizedPair(Object key, Object value) {
    super(key, value);
    setSize(4);
  }
}
