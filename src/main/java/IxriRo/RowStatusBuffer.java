package IxriRo;

/**
 * The outcome of a bulk transfer: the rows written and the error that stopped it, if any.
 */
public class RowStatusBuffer {
  public int count;
  public Exception error;
}
