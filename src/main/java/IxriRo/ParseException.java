package IxriRo;

/**
 * A syntax error in an expression, at a 1-based position of its text (0 when unknown).
 */
public class ParseException extends Exception {
  private static final long serialVersionUID = 1L;
  private final int position;

  public ParseException(int position, String message) {
    super(message);
    this.position = position;
  }

  public int getPosition() {
    return position;
  }
}
