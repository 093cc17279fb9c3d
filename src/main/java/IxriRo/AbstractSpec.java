package IxriRo;

/**
 * Base of small value classes that can be copied with clone().
 */
public abstract class AbstractSpec implements Cloneable {
  @Override
  protected Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
