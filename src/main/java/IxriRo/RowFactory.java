package IxriRo;

/**
 * Makes the engine's rows.
 */
final class RowFactory {
  private RowFactory() {
  }

  public static Row createRow() {
    return new Row();
  }

  public static Row create() {
    return createRow();
  }
}
