package IxriRo;

/**
 * A cursor over a property table: a flat array holding one property per `stride` consecutive
 * values. next() moves to the next property; get(i) reads its i-th value ("" past the row).
 */
public class PropertyTableCursor {
  /** Values per property in the connection property table (ConnectionPropertyList). */
  public static final int CONNECTION_PROPERTY_STRIDE = 19;

  private final String[] values;
  private final int stride;
  private int row = -1;

  public PropertyTableCursor(String[] values, int stride) {
    this.values = values == null ? new String[0] : values;
    this.stride = stride;
  }

  public boolean next() {
    if ((row + 1) * stride + stride > values.length) return false;
    row++;
    return true;
  }

  public String get(int index) {
    if (row < 0) throw new IllegalStateException("next() has not been called.");
    return index < stride ? values[row * stride + index] : "";
  }

  public int size() {
    return values.length / stride;
  }
}
