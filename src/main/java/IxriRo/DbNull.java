package IxriRo;

/**
 * The marker of a NULL that is kept as a value (in a batch row or a result row), so that it is
 * told apart from a value that is left out, which is a Java null.
 */
final class DbNull {
  public static final DbNull NULL_VALUE = new DbNull();

  private DbNull() {
  }

  @Override
  public String toString() {
    return "NULL";
  }
}
